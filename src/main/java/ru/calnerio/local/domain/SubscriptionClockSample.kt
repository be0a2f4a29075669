/*
 * One reading of wall time, elapsed time and boot number that an anchor evaluates.
 */
package ru.calnerio.local.domain

data class SubscriptionClockSample(val wall: Long, val elapsed: Long, val boot: Int)
