/*
 * Pulls https links out of a news body and screens URLs before use. links scans the text, trims
 * trailing punctuation, drops duplicates and keeps at most 20 links that pass safe. apk applies
 * safe first, then narrows the result to a single download host and an APK path pattern.
 */
package ru.calnerio.local.network

import java.net.URI

object NewsLinks {
    /**
     * Trimming runs before distinct, so "x." and "x" count once; filtering runs before take, so
     * rejected matches do not use up the 20 slots.
     */
    fun links(body: String): List<String> =
        Regex("""https://[^\s<>]+""", RegexOption.IGNORE_CASE)
            .findAll(body)
            .map { it.value.trimEnd('.', ',', ')', ';') }
            .distinct()
            .filter(::safe)
            .take(20)
            .toList()

    /**
     * Any URI parse exception gives false, and so do user info or a length over 2048.
     */
    fun safe(url: String): Boolean = runCatching {
        val parsed = URI(url)
        parsed.scheme.equals("https", ignoreCase = true) &&
                !parsed.host.isNullOrBlank() &&
                parsed.userInfo == null &&
                url.length <= 2048
    }.getOrDefault(false)

    // Only release APK downloads from the download host, without query or fragment.
    fun apk(url: String): Boolean {
        if (!safe(url)) return false
        return runCatching {
            val parsed = URI(url)
            // Port -1 means no port was given, so the bare host and an explicit 443 both pass.
            parsed.host.equals("app-files.example", true) &&
                    parsed.port in listOf(-1, 443) &&
                    parsed.query == null &&
                    parsed.fragment == null &&
                    Regex("""/downloads/android/CalneRio-[A-Za-z0-9._-]+-release\.apk""")
                        .matches(parsed.path)
        }.getOrDefault(false)
    }
}
