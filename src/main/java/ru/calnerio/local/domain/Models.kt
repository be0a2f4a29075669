/*
 * Generates random UUID ids, ISO-8601 timestamps of the current instant, and checked four-digit
 * numbers.
 */
package ru.calnerio.local.domain

import java.time.Instant
import java.util.Locale
import java.util.UUID

fun newId(): String = UUID.randomUUID().toString()

fun now(): String = Instant.now().toString()

fun Int.fourDigits(): String {
    require(this in 0..9999) { "Номер должен быть от 0 до 9999" }
    // Locale.ROOT keeps ASCII digits, so 7 becomes 0007.
    return "%04d".format(Locale.ROOT, this)
}
