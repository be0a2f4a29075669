/*
 * Stored photo with file and thumbnail names; defaults give a fresh id, current time and no OCR
 * request.
 */
package ru.calnerio.local.domain

data class Photo(
    val id: String = newId(),
    val fileName: String,
    val thumbnailName: String,
    val mimeType: String,
    val createdAt: String = now(),
    val ocrStatus: TranscriptionStatus = TranscriptionStatus.NOT_REQUESTED,
    val operationId: String? = null,
    val ocrProvider: String? = null
)
