/*
 * Allows unsubscribed users only one primary working folder, keeping the primary and current
 * folder identities in private shared preferences. requireOpen passes the subscription flag, the
 * stored primary, the candidate and the stored current identity to AccessPolicy, and throws
 * IllegalStateException when it refuses. remember always stores the identity as current, but makes
 * it primary only when no primary is set yet or it is the same identity.
 */
package ru.calnerio.local.storage

import android.content.Context

import java.security.MessageDigest
import java.util.Base64

import ru.calnerio.local.domain.AccessPolicy

class WorkingFolderAccess(
    context: Context,
    private val subscribed: () -> Boolean,
    prefsName: String = "working-folder-access",
) {
    private val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    val primaryIdentity: String? get() = prefs.getString("identity", null)
    val primaryLocation: String? get() = prefs.getString("location", null)

    fun requireOpen(identity: String?) {
        val allowed = AccessPolicy.canOpenFolder(
            subscribed(),
            primaryIdentity,
            identity,
            prefs.getString("current", null),
        )
        check(allowed) {
            "Без абонемента доступна одна основная рабочая папка. Для переключения на другую " +
                "войдите в аккаунт с действующим абонементом. Перенос и восстановление " +
                "основной папки доступны бесплатно."
        }
    }

    fun remember(identity: String, location: String?) {
        val editor = prefs.edit().putString("current", identity)
        // The first remembered identity becomes primary; a different identity later changes only
        // "current".
        if (primaryIdentity == null || primaryIdentity == identity) {
            editor.putString("identity", identity)
            // A null location leaves any stored location in place.
            if (location != null) editor.putString("location", location)
        }
        check(editor.commit()) { "Не удалось запомнить рабочую папку" }
    }

    companion object {
        fun identity(header: ByteArray): String {
            // The 32-byte digest always encodes to a 44-character Base64 string.
            val digest = MessageDigest.getInstance("SHA-256").digest(header)
            return Base64.getEncoder().encodeToString(digest)
        }
    }
}
