/*
 * Holds a transcription's text with the seconds charged and the seconds remaining.
 */
package ru.calnerio.local.domain

data class TranscriptionResult(
    val text: String,
    val chargedSeconds: Long,
    val remainingSeconds: Long
)
