/*
 * Input to TranscriptionGateway.submit: operation and reflection ids plus a duration in
 * milliseconds.
 */
package ru.calnerio.local.domain

data class TranscriptionRequest(
    val operationId: String,
    val reflectionId: String,
    val durationMs: Long,
)
