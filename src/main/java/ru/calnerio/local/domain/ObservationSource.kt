/*
 * Describes one observation input: identity, revision, change time, AI origin, fingerprint.
 */
package ru.calnerio.local.domain

data class ObservationSource(
    val id: String, val label: String, val revision: Int,
    val modifiedAt: String, val ai: Boolean = false, val fingerprint: String = ""
)
