/*
 * Checks DiagnosticStore against a temporary folder with a 1024-byte limit per file: rotation must
 * keep only three files, and files older than a week must be dropped when a snapshot is taken.
 */
package ru.calnerio.local.diagnostics

import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Needs only org.json and files: the framework's Application, not the app's.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DiagnosticStoreTest {
    private val root = Files.createTempDirectory("diag").toFile()
    private val store = DiagnosticStore(root, limit = 1024)
    /**
     * Only the call number changes between events, so each line's call field shows where it falls
     * in append order.
     */
    private fun event(call: Long) = DiagnosticEvent(LogOperation.APP_START, LogPhase.STATE, "0123abcd", call, 1)

    @Test
    fun rotatesThroughThreeFilesDroppingTheOldest() {
        // Forty events overflow three 1024-byte files, so the earliest ones are lost. The snapshot
        // must then be an unbroken run that ends at call 39, oldest first.
        repeat(40) { store.append(event(it.toLong())) }
        assertEquals(listOf("events-0.jsonl", "events-1.jsonl", "events-2.jsonl"), root.list()!!.sorted())
        assertTrue(root.listFiles()!!.all { it.length() <= 1024 })
        val calls = store.snapshot().lines().filter { it.isNotEmpty() }.map { JSONObject(it).getLong("call") }
        assertTrue(calls.first() > 0)
        assertEquals((calls.first()..39L).toList(), calls)
    }

    @Test
    fun dropsFilesOlderThanAWeek() {
        store.append(event(1))
        // Sets the file back eight days (8 × 24 × 3600 × 1000 ms), past the one-week age, so the
        // snapshot is empty and the file is deleted.
        File(root, "events-0.jsonl").setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000)
        assertEquals("", store.snapshot())
        assertFalse(File(root, "events-0.jsonl").exists())
    }
}
