/*
 * Holds one process-wide UsageStats, replaced on each initialize and null before it.
 */
package ru.calnerio.local.analytics

import android.content.Context

object UsageTelemetry {
    @Volatile
    var stats: UsageStats? = null
        private set

    fun initialize(context: Context) {
        stats = UsageStats(UsagePreferences(context))
    }
}
