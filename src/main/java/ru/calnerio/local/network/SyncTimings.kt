/*
 * Holds millisecond durations of the preparation, exchange and saving stages.
 */
package ru.calnerio.local.network

data class SyncTimings(
    val preparationMs: Long,
    val exchangeMs: Long,
    val savingMs: Long
)
