package ru.calnerio.local.network

import java.time.Instant

/** Снимок состояния подписки для экрана. */
data class SubscriptionView(
    val email: String? = null,
    val status: String = "unknown",
    val validUntil: Instant? = null,
    val checkedAt: Instant? = null,
    val clockUncertain: Boolean = false,
    val message: String = "",
    val refreshing: Boolean = false,
    val ownLogin: Boolean = false,
)
