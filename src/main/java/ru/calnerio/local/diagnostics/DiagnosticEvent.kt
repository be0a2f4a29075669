/*
 * Models one diagnostic record and serializes it as a single JSON object string. The string holds
 * the fixed fields, the optional provider and stage, the metrics, and a failure chain already
 * filtered by safeFailure.
 */
package ru.calnerio.local.diagnostics

import java.time.Instant
import java.util.Locale
import org.json.JSONObject

internal data class DiagnosticEvent(
  val operation: LogOperation,
  val phase: LogPhase,
  val session: String,
  val call: Long,
  val version: Int,
  val provider: LogProvider? = null,
  val metrics: Map<LogMetric, Long> = emptyMap(),
  val failure: Throwable? = null,
  val stage: LogStage? = null
) {
  init {
    // The session must be exactly eight lowercase hex digits, and call and version must be
    // non-negative; otherwise construction throws IllegalArgumentException.
    require(session.matches(Regex("[0-9a-f]{8}")) && call >= 0 && version >= 0)
  }

  fun json(): String = JSONObject().apply {
    // The timestamp is taken when json() runs, not when the event was built.
    put("utc", Instant.now().toString())
    put("operation", operation.name)
    put("phase", phase.name)
    put("session", session)
    put("call", call)
    put("version_code", version)
    provider?.let { put("provider", it.name) }
    stage?.let { put("stage", it.name) }
    metrics.forEach { (metric, count) -> put(metric.name.lowercase(Locale.ROOT), count) }
    failure?.let { put("failure", safeFailure(it)) }
  }.toString()
}
