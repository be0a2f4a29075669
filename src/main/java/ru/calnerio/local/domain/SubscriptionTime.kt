/*
 * Instant from evaluate, flagged when the wall-clock fallback lagged far behind.
 */
package ru.calnerio.local.domain

import java.time.Instant

data class SubscriptionTime(val at: Instant, val clockUncertain: Boolean)
