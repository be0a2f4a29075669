/*
 * Wraps a download stream so its diagnostic span counts the bytes read. The span ends when the
 * stream reaches its end, throws, or is closed.
 */
package ru.calnerio.local.diagnostics

import java.io.FilterInputStream
import java.io.InputStream

internal class DiagnosticInputStream(
  input: InputStream,
  private val span: DiagnosticSpan
) : FilterInputStream(input) {
  private var bytes = 0L

  init { span.stage = LogStage.DOWNLOAD }

  /**
   * A negative count means end of stream, which records BYTES and finishes the span. The span
   * ignores any later finish or fail, so a close after the end adds nothing.
   */
  private fun result(count: Int): Int = count.also {
    if (it < 0) {
      span.metric(LogMetric.BYTES, bytes)
      span.finish()
    } else {
      bytes += it.toLong()
    }
  }

  override fun read(): Int = try {
    `in`.read().also { result(if (it < 0) -1 else 1) }
  } catch (error: Throwable) {
    span.metric(LogMetric.BYTES, bytes)
    span.fail(error)
    throw error
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int = try {
    result(`in`.read(b, off, len))
  } catch (error: Throwable) {
    span.metric(LogMetric.BYTES, bytes)
    span.fail(error)
    throw error
  }

  override fun close() {
    try {
      super.close()
      span.metric(LogMetric.BYTES, bytes)
      span.finish()
    } catch (error: Throwable) {
      span.fail(error)
      throw error
    }
  }
}
