/*
 * A typed, versioned JSON payload that json() writes back unchanged.
 */
package ru.calnerio.local.network

import org.json.JSONObject

data class RemoteRecord(
    val kind: String,
    val version: String,
    val data: JSONObject
) {
    /**
     * For example, kind "note" with id "7" gives "note:7". It throws if data lacks "id".
     */
    val key: String get() = "$kind:${data.getString("id")}"
    fun json(): JSONObject = JSONObject().put("kind", kind).put("version", version).put("data", data)
}
