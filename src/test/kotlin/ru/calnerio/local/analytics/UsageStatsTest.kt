/*
 * Checks UsageStats's daily rhythm against an in-memory cache and a clock that reads the test's
 * own now. Nothing is due or reportable before noticeShown; once a report is accepted the next one
 * is due exactly one DAY later; a report made but not accepted may be retried after a minute only
 * when the account changed, otherwise after a DAY.
 */
package ru.calnerio.local.analytics

import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Needs only org.json and files: the framework's Application, not the app's.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UsageStatsTest {
    /**
     * Milliseconds; the tests only move it forward.
     */
    private var now = 1_000_000L
    private val stats = UsageStats(object : UsageCache {
        var value = JSONObject()
        override fun read() = value
        override fun write(value: JSONObject) { this.value = value }
    }) { now }

    @Test
    fun oneReportADayAfterTheNotice() {
        assertFalse(stats.due())
        assertNull(stats.report("1", 1, false))
        stats.noticeShown()
        stats.accepted(stats.report("1", 1, false)!!)
        // One millisecond short of a day is not yet due, and the next millisecond is, so a report
        // is due once a full DAY has passed.
        now += UsageStats.DAY - 1
        assertFalse(stats.due(false))
        now += 1
        assertTrue(stats.due(false))
    }

    @Test
    fun failedReportRetriesAfterADayOrAMinuteOnAccountChange() {
        stats.noticeShown()
        assertNotNull(stats.report("1", 1, false))
        // A minute after a report that was never accepted, only an account change makes it due.
        now += 60_000
        assertFalse(stats.due(false))
        assertTrue(stats.due(true))
        now += UsageStats.DAY
        assertTrue(stats.due(false))
    }
}
