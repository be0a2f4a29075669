/*
 * Checks how SubscriptionClockAnchor turns a clock sample into a SubscriptionTime, taking elapsed
 * time on the anchored boot and the wall clock, never below the issue time, on any other boot.
 */
package ru.calnerio.local.domain

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class SubscriptionClockAnchorTest {
    private val issued = Instant.ofEpochMilli(1_000_000_000)
    /**
     * Anchored at issued with wall clock 5, elapsed 50 and boot 3; later samples are compared with
     * these values.
     */
    private val anchor = SubscriptionClockAnchor.confirmed(issued, SubscriptionClockSample(5, 50, 3))

    @Test
    fun sameBootCountsElapsedTimeAndIgnoresWallClock() {
        // Same boot 3: the elapsed time 80 − 50 = 30 ms is added to issued, and the huge wall
        // clock value plays no part.
        val time = anchor.evaluate(SubscriptionClockSample(Long.MAX_VALUE / 2, 80, 3))
        assertEquals(SubscriptionTime(issued.plusMillis(30), false), time)
    }

    @Test
    fun otherBootUsesWallClockNeverBelowIssue() {
        val later = issued.plusSeconds(600).toEpochMilli()
        // On boot 4 a wall clock after issue is used as it is. A wall clock 60 s before issue is
        // raised to issued with the flag false, and one 600 s before is raised as well but sets
        // the flag to true.
        assertEquals(SubscriptionTime(Instant.ofEpochMilli(later), false), anchor.evaluate(SubscriptionClockSample(later, 10, 4)))
        assertEquals(SubscriptionTime(issued, false), anchor.evaluate(SubscriptionClockSample(issued.toEpochMilli() - 60_000, 10, 4)))
        assertEquals(SubscriptionTime(issued, true), anchor.evaluate(SubscriptionClockSample(issued.toEpochMilli() - 600_000, 10, 4)))
    }
}
