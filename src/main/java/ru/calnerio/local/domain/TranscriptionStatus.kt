/*
 * Enumerates five transcription states, from not requested through queued and processing to
 * complete or failed.
 */
package ru.calnerio.local.domain

enum class TranscriptionStatus { NOT_REQUESTED, QUEUED, PROCESSING, COMPLETE, FAILED }
