/*
 * Stores and loads one news JSON object; read may return null or throw JSONException.
 */
package ru.calnerio.local.network

import org.json.JSONException
import org.json.JSONObject

interface NewsCache {
    @Throws(JSONException::class)
    fun read(): JSONObject?
    fun write(value: JSONObject)
}
