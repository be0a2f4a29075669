package ru.calnerio.local.network

import org.json.JSONObject

/**
 * Диалог с поддержкой: подпись, число непрочитанных и время последнего
 * сообщения ([lastTime]). [read] отвергает значения вне допустимых границ.
 */
data class SupportContact(val id: Long, val label: String, val unread: Int, val lastTime: String) {
    companion object {
        fun read(j: JSONObject): SupportContact {
            // The id, label and unread keys are required, and get* throws JSONException when any
            // of them is missing. The last_time key may be absent.
            val contact = SupportContact(
                id = j.getLong("id"),
                label = j.getString("label"),
                unread = j.getInt("unread"),
                lastTime = j.optString("last_time"),
            )
            // A failed check throws IllegalArgumentException. Ids of 1 or below and negative
            // unread counts are rejected.
            require(
                contact.id > 1 && contact.label.length <= 512 &&
                    contact.unread >= 0 && contact.lastTime.length <= 32,
            )
            return contact
        }
    }
}
