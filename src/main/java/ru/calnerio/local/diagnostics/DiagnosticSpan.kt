/*
 * Times one operation and reports it at most once to Diagnostics.complete. The report carries the
 * metrics, which may be updated concurrently, the current stage and the elapsed duration.
 */
package ru.calnerio.local.diagnostics

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

internal class DiagnosticSpan(
  val operation: LogOperation,
  val provider: LogProvider?,
  val id: Long,
  metrics: Map<LogMetric, Long>
) {
  @Volatile var stage: LogStage? = null
  private val started = System.nanoTime()
  private val complete = AtomicBoolean()
  private val values = ConcurrentHashMap(metrics)

  fun metric(key: LogMetric, value: Long) { values[key] = value }
  fun finish() = end(LogPhase.OK, null)
  fun fail(error: Throwable) = end(if (error is CancellationException) LogPhase.CANCELLED else LogPhase.ERROR, error)

  private fun end(phase: LogPhase, error: Throwable?) {
    if (!complete.compareAndSet(false, true)) return
    // DURATION_MS overrides any supplied value; for example, 2,500,000,000 ns elapsed gives 2500.
    // A cancellation is reported without its error.
    Diagnostics.complete(this, phase, values.toMap() + mapOf(LogMetric.DURATION_MS to ((System.nanoTime() - started) / 1_000_000)), if (phase == LogPhase.CANCELLED) null else error)
  }
}
