/*
 * Pairs an access mode with an optional expiry instant, which defaults to null.
 */
package ru.calnerio.local.domain

data class Entitlement(val mode: AccessMode, val validUntil: java.time.Instant? = null)
