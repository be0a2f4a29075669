/*
 * Keeps the usage record as one JSON string in private shared preferences; reading falls back to
 * an empty object when the text is missing or unparsable.
 */
package ru.calnerio.local.analytics

import android.content.Context
import org.json.JSONObject

class UsagePreferences(context: Context) : UsageCache {
    private val prefs = context.getSharedPreferences("usage-statistics-v1", Context.MODE_PRIVATE)
    override fun read(): JSONObject = runCatching { JSONObject(prefs.getString("data", "{}") ?: "{}") }.getOrDefault(JSONObject())
    override fun write(value: JSONObject) { prefs.edit().putString("data", value.toString()).apply() }
}
