/*
 * An audio file awaiting processing for a meeting, with its marker file and per-job options.
 */
package ru.calnerio.local.audio

import java.io.File

data class PendingAudio(
    val file: File,
    val marker: File,
    val meetingId: String,
    val autoTranscribe: Boolean = false,
    val clean: Boolean = true,
    val keepAudio: Boolean = true,
    val speechProvider: String? = null,
    val cleanerProvider: String? = null,
)
