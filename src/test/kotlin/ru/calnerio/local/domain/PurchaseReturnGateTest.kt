/*
 * acceptsReturn accepts only an exact match of the return link, with no trailing slash or query.
 * consume returns true once per request(), and only when its first argument is true; a second
 * consume within 30 s of the last one needs force.
 */
package ru.calnerio.local.domain

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PurchaseReturnGateTest {
    @Test
    fun acceptsOnlyTheExactReturnLink() {
        assertTrue(PurchaseReturnGate.acceptsReturn("calnerio://purchases"))
        assertFalse(PurchaseReturnGate.acceptsReturn("calnerio://purchases/"))
        assertFalse(PurchaseReturnGate.acceptsReturn("calnerio://purchases?paid=1"))
        assertFalse(PurchaseReturnGate.acceptsReturn(null))
    }

    @Test
    fun consumesOncePerRequestWhenEligible() {
        val gate = PurchaseReturnGate()
        // With no request pending nothing is consumed. A call with false does not use up a pending
        // request, so the call at 191 still succeeds.
        assertFalse(gate.consume(true, 1_000))
        gate.request()
        assertFalse(gate.consume(false, 1_000))
        assertTrue(gate.consume(true, 1_000))
        // The request was used at 191 and no new one was made, so even 39 s later nothing is
        // pending.
        assertFalse(gate.consume(true, 40_000))
    }

    @Test
    fun repeatWithinThirtySecondsNeedsForce() {
        val gate = PurchaseReturnGate(pending = true)
        assertTrue(gate.consume(true, 100_000))
        gate.request()
        // 129_999 is 29_999 ms after the consume at 100_000, inside the 30-second window, so only
        // force lets it through.
        assertFalse(gate.consume(true, 129_999))
        assertTrue(gate.consume(true, 129_999, force = true))
        gate.request()
        // 5_000 is earlier than the last consume at 129_999, and a time that has gone backwards is
        // not treated as a repeat.
        assertTrue(gate.consume(true, 5_000))
    }
}
