/*
 * Runs syncLocked while holding exchangeMutex, so it does not overlap other work that takes the
 * same mutex. Still under the lock, it writes the change count, conflicts.size and the stage
 * timings to the span, then returns the change count.
 */
package ru.calnerio.local.network

import kotlinx.coroutines.sync.withLock

import ru.calnerio.local.diagnostics.DiagnosticSpan
import ru.calnerio.local.diagnostics.LogMetric

/**
 * Обмен под [SiteIntegration.exchangeMutex]; число изменений, конфликтов
 * и замеры этапов пишутся в диагностический span.
 */
internal suspend fun SiteIntegration.syncSpan(span: DiagnosticSpan): Int {
    return exchangeMutex.withLock {
        val changes = syncLocked()
        span.metric(LogMetric.CHANGES, changes.toLong())
        span.metric(LogMetric.CONFLICTS, conflicts.size.toLong())
        // The stage metrics are left out when timings is null.
        timings?.let {
            span.metric(LogMetric.PREPARATION_MS, it.preparationMs)
            span.metric(LogMetric.EXCHANGE_MS, it.exchangeMs)
            span.metric(LogMetric.SAVING_MS, it.savingMs)
        }
        changes
    }
}
