/*
 * Submits a TranscriptionRequest and suspends until a TranscriptionResult comes back.
 */
package ru.calnerio.local.domain

interface TranscriptionGateway {
    suspend fun submit(request: TranscriptionRequest): TranscriptionResult
}
