/*
 * Builds a usage report and sends it, marking it accepted only when sending succeeds; other errors
 * are ignored.
 */
package ru.calnerio.local

import java.util.concurrent.CancellationException

import ru.calnerio.local.analytics.UsageStats

internal suspend fun requestUsageReport(
    stats: UsageStats,
    accountConnected: Boolean,
    model: MemoViewModel
) {
    try {
        val report = stats.report("0.8.17", 45, accountConnected)
        if (report != null && model.usageApi.send(report)) stats.accepted(report)
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation still propagates.
        throw error
    } catch (ignored: Exception) { }
}
