/*
 * Anchors a server-issued epoch-millisecond time to the device's elapsed counter and boot number,
 * then turns later samples into a time never earlier than highWater. Same-boot samples advance
 * from server by the elapsed difference; other samples fall back to wall time.
 */
package ru.calnerio.local.domain

import java.time.Instant

import org.json.JSONObject

data class SubscriptionClockAnchor(
    val server: Long,
    val elapsed: Long,
    val boot: Int,
    val highWater: Long = server,
) {
    fun json() = JSONObject()
        .put("server", server)
        .put("elapsed", elapsed)
        .put("boot", boot)
        .put("highWater", highWater)

    fun evaluate(sample: SubscriptionClockSample): SubscriptionTime {
        // Elapsed time is only comparable when the sample comes from the same boot as the anchor.
        val sameClockDomain = boot >= 0 && sample.boot == boot && sample.elapsed >= elapsed
        val estimate = if (sameClockDomain) {
            // Throws ArithmeticException on overflow; for example, server 1_000_000, anchor
            // elapsed 5_000 and sample elapsed 65_000 give 1_060_000.
            Math.addExact(server, sample.elapsed - elapsed)
        } else {
            sample.wall
        }
        val hardened = maxOf(highWater, estimate)
        // Set only when falling back to wall time that lags highWater by more than 300,000 ms
        // (five minutes).
        val uncertain = !sameClockDomain && sample.wall < highWater - 300_000
        return SubscriptionTime(Instant.ofEpochMilli(hardened), uncertain)
    }

    companion object {
        fun confirmed(issued: Instant, sample: SubscriptionClockSample) =
            SubscriptionClockAnchor(issued.toEpochMilli(), sample.elapsed, sample.boot)

        fun read(j: JSONObject) = SubscriptionClockAnchor(
            server = j.getLong("server"),
            elapsed = j.getLong("elapsed"),
            boot = j.getInt("boot"),
            highWater = j.getLong("highWater"),
        )
    }
}
