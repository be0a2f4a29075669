/*
 * Bundles the records, conflicts, minutes and optional balance from one exchange; delta defaults
 * to false.
 */
package ru.calnerio.local.network

data class Exchange(
    val records: List<RemoteRecord>,
    val conflicts: List<String>,
    val minutes: Int,
    val delta: Boolean = false,
    val balance: ProcessingBalance? = null
)
