/*
 * Carries a subscription's account, proof, validity end, limits and flags, and reports its status
 * at a moment.
 */
package ru.calnerio.local.domain

import java.time.Instant

class VerifiedSubscription internal constructor(
    val proof: SubscriptionProof,
    val accountId: String,
    val validUntil: Instant?,
    val revision: Long,
    val source: String?,
    val issuedAt: Instant,
    val freeClientLimit: Int,
    val enforced: Boolean,
    val paymentsEnabled: Boolean
) {
    /**
     * A missing end gives "none"; an end equal to at counts as expired because the comparison is
     * strict.
     */
    fun status(at: Instant): String {
        val end = validUntil ?: return "none"
        return if (end > at) "active" else "expired"
    }
}
