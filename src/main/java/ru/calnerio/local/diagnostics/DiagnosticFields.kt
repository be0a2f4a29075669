/*
 * Helpers that turn raw values into log fields. One maps a backup provider string to a
 * LogProvider, or null if unknown; the other reduces a throwable's cause chain to a JSON array of
 * type names and stack frames.
 */
package ru.calnerio.local.diagnostics

import java.util.IdentityHashMap
import org.json.JSONArray
import org.json.JSONObject

internal fun backupProvider(provider: String): LogProvider? = when (provider) {
  "yandex" -> LogProvider.YANDEX
  "webdav" -> LogProvider.WEBDAV
  "folder" -> LogProvider.ANDROID_FOLDER
  else -> null
}

internal fun safeFailure(error: Throwable): JSONArray {
  val result = JSONArray()
  var current: Throwable? = error
  val seen = IdentityHashMap<Throwable, Boolean>()
  repeat(4) {
    val cause = current ?: return@repeat
    // The identity map stops cyclic cause chains. After a skip, current never advances, so the
    // remaining passes of the four do nothing.
    if (seen.put(cause, true) != null) return@repeat
    val frames = JSONArray()
    val safeName = Regex("[A-Za-z0-9_.$<>-]{1,200}")
    // Keeps the first eight frames whose names pass the pattern, plus up to four app frames,
    // removes duplicates and caps the result at twelve.
    val stack = cause.stackTrace.filter { it.className.matches(safeName) && it.methodName.matches(safeName) }
    (stack.take(8) + stack.filter { it.className.startsWith("ru.calnerio.local.") }.take(4))
      .distinct().take(12).forEach { frame ->
      frames.put(
        JSONObject()
          .put("class", frame.className)
          .put("method", frame.methodName)
          .put("line", frame.lineNumber)
      )
    }
    // A type name that fails the pattern is written as Throwable.
    result.put(
      JSONObject()
        .put("type", cause.javaClass.name.takeIf(safeName::matches) ?: "Throwable")
        .put("frames", frames)
    )
    current = cause.cause
  }
  return result
}
