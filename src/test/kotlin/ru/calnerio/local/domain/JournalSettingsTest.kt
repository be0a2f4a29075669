/*
 * validate returns the same instance when every field is in range and throws
 * IllegalArgumentException when any single field is out of range.
 */
package ru.calnerio.local.domain

import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class JournalSettingsTest {
    @Test
    fun validateRefusesEachFieldOutOfRange() {
        val ok = JournalSettings(recordsPerPage = 100, previewLength = 5000, cleanerProvider = "openai")
        assertSame(ok, ok.validate())
        // Each copy moves exactly one field past its bound, for example previewLength 5001 where
        // 5000 passes, so each failure can come only from that field.
        listOf(
            ok.copy(recordsPerPage = 0),
            ok.copy(navigationPages = 51),
            ok.copy(recentClients = 0),
            ok.copy(previewLength = 5001),
            ok.copy(photoProvider = "Yandex"),
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it.validate() } }
    }
}
