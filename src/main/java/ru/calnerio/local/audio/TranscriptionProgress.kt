/*
 * Immutable transcription progress snapshot keyed by a fingerprint string.
 */
package ru.calnerio.local.audio

data class TranscriptionProgress(
    val fingerprint: String = "",
    val audioId: String? = null,
    val message: String = "",
    val completed: Long = 0L,
)
