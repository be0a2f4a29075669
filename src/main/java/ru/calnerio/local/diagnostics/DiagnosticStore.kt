/*
 * Keeps diagnostic events as JSON lines in up to count rotating files under root, each capped near
 * limit bytes, and deletes files older than maxAgeMs. The public methods are synchronized on the
 * instance.
 */
package ru.calnerio.local.diagnostics

import java.io.File
import java.time.Instant
import org.json.JSONObject

internal class DiagnosticStore(
  private val root: File,
  private val limit: Int = 256 * 1024,
  private val count: Int = 3,
  private val maxAgeMs: Long = 7L * 24 * 60 * 60 * 1000
) {
  init { require(limit >= 1024 && count in 1..10); check(root.mkdirs() || root.isDirectory) }
  private var lastPrune = 0L
  private fun file(index: Int) = File(root, "events-$index.jsonl")

  @Synchronized fun append(event: DiagnosticEvent) {
    prune()
    val line = (event.json() + "\n").toByteArray()
    // A single line larger than the limit is silently dropped.
    if (line.size > limit) return
    // events-0 is the newest file; the oldest one is dropped on rotation
    if (file(0).length() + line.size > limit) {
      // With count 3, events-2 is deleted, events-1 becomes events-2 and events-0 becomes
      // events-1, so the append starts a fresh events-0. A failed rename throws.
      file(count - 1).delete()
      for (index in count - 2 downTo 0) file(index).takeIf { it.exists() }?.let { check(it.renameTo(file(index + 1))) }
    }
    file(0).appendBytes(line)
  }

  private fun prune(force: Boolean = false) {
    val now = System.currentTimeMillis()
    // Unforced pruning runs at most once an hour.
    if (!force && now - lastPrune < 60 * 60_000) return
    lastPrune = now
    val cutoff = System.currentTimeMillis() - maxAgeMs
    repeat(count) { index ->
      val file = file(index)
      if (!file.exists()) return@repeat
      // A file's age comes from its first line's utc field, or from its modification time if that
      // line can't be parsed. Either one being past the cutoff deletes the file.
      val eventTime = runCatching { Instant.parse(JSONObject(file.useLines { it.first() }).getString("utc")).toEpochMilli() }.getOrDefault(file.lastModified())
      if (file.lastModified() < cutoff || eventTime < cutoff) file.delete()
    }
  }

  @Synchronized fun snapshot(): String {
    prune(force = true)
    return (count - 1 downTo 0).joinToString("") { index -> file(index).takeIf { it.exists() }?.readText().orEmpty() }
  }
  @Synchronized fun clear() { repeat(count) { file(it).delete() } }
}
