package ru.calnerio.local.storage

import android.content.Context
import org.json.JSONObject

/** Сохранённое состояние абонемента (аккаунт, подтверждение, привязка часов). */
interface SubscriptionCache {
    fun read(): JSONObject?
    fun write(value: JSONObject)
}

class SubscriptionStore(context: Context) : SubscriptionCache {
    private val prefs = context.getSharedPreferences("subscription", Context.MODE_PRIVATE)

    override fun read(): JSONObject? = prefs.getString("cache", null)?.let(::JSONObject)

    override fun write(value: JSONObject) {
        check(prefs.edit().putString("cache", value.toString()).commit())
    }
}
