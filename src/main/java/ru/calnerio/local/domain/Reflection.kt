/*
 * Immutable record of one audio recording, by default audio/mp4, with its transcription state; new
 * instances start untranscribed, keep their audio afterwards and name no provider.
 */
package ru.calnerio.local.domain

data class Reflection(
    val id: String = newId(),
    val number: Int,
    val title: String,
    val createdAt: String = now(),
    val durationMs: Long,
    val fileName: String,
    val transcriptionStatus: TranscriptionStatus = TranscriptionStatus.NOT_REQUESTED,
    val operationId: String? = null,
    val transcriptionClean: Boolean? = null,
    val mimeType: String = "audio/mp4",
    val keepAfterTranscription: Boolean = true,
    val audioDeleted: Boolean = false,
    val speechProvider: String? = null,
    val cleanerProvider: String? = null,
)
