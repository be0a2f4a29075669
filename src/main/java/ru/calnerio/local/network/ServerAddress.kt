package ru.calnerio.local.network

/**
 * The one place the site, news and usage servers are addressed from. Their given URLs stand
 * unless the system property `calnerio.server` (e.g. `https://localhost:8443`) points them at
 * another host, as runs and tests on this machine do; path and query stay.
 */
object ServerAddress {
    const val PROPERTY = "calnerio.server"

    fun of(given: String): String =
        System.getProperty(PROPERTY)?.let { given.replaceFirst(Regex("^https://[^/]+"), it.trimEnd('/')) } ?: given
}
