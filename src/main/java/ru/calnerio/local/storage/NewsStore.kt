/*
 * Keeps one JSON object as a string under a single key in private shared preferences, behind the
 * NewsCache interface.
 */
package ru.calnerio.local.storage

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import ru.calnerio.local.network.NewsCache

class NewsStore(context: Context) : NewsCache {
    private val prefs = context.getSharedPreferences("public-news", Context.MODE_PRIVATE)

    override fun read(): JSONObject? =
        prefs.getString("cache", null)?.let {
            // An oversized stored string throws here instead of being parsed.
            require(it.length <= 3_000_000)
            JSONObject(it)
        }

    override fun write(value: JSONObject) {
        check(prefs.edit().putString("cache", value.toString()).commit())
    }
}
