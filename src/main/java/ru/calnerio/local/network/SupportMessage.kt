/*
 * Represents one support chat message, converts it to and from JSON while checking server data,
 * and merges message lists by id.
 */
package ru.calnerio.local.network

import org.json.JSONObject

/** Сообщение чата с поддержкой. */
data class SupportMessage(
    val id: Long,
    val own: Boolean,
    val text: String,
    val createdAt: String,
    val read: Boolean
) {
    /**
     * The keys match the ones read parses, including snake-case created_at, so a written message
     * can be read back.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("own", own)
        .put("text", text).put("created_at", createdAt)
        .put("read", read)

    companion object {
        fun read(value: JSONObject): SupportMessage {
            val id = value.getLong("id")
            val text = value.getString("text")
            // A non-positive id or text longer than 10,000 characters throws
            // IllegalArgumentException; missing required keys throw JSONException from the
            // getters.
            require(id > 0 && text.length <= 10_000) { "Некорректное сообщение сервера" }
            // A missing read flag defaults to false through optBoolean.
            return SupportMessage(
                id, value.getBoolean("own"), text,
                value.getString("created_at"), value.optBoolean("read")
            )
        }

        /** Объединяет списки по id (свежие заменяют старые) и сортирует по id. */
        fun merge(old: List<SupportMessage>, fresh: List<SupportMessage>): List<SupportMessage> =
            (old + fresh).associateBy { it.id }.values.sortedBy { it.id }
    }
}
