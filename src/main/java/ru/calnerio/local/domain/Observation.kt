/*
 * Describes one observation request and its result; new instances start queued with a fresh
 * operation id and the current timestamp.
 */
package ru.calnerio.local.domain

/**
 * The provider property returns yandex only for versions starting with reflection-yandex-, so any
 * other version, including an empty one, maps to openai.
 */
data class Observation(val question: String, val materials: String, val sources: List<ObservationSource>, val createdAt: String = now(), val operationId: String = newId(), val status: TranscriptionStatus = TranscriptionStatus.QUEUED,
                       val version: String, val maxMinor: Long, val estimateCredits: String, val maxCredits: String, val model: String, val chargedCredits: String = "", val comment: String = "", val error: String = "", val external: Boolean = false, val originalAnswer: String = "", val edited: Boolean = false,
                       val purpose: String = "analysis") { val provider: String get() = if (version.startsWith("reflection-yandex-")) "yandex" else "openai" }
