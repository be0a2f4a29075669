/*
 * Holds a key id, payload and signature as strings and round-trips them through a JSONObject under
 * matching keys; read throws if any key is missing.
 */
package ru.calnerio.local.domain

import org.json.JSONObject

data class SubscriptionProof(val keyId: String, val payload: String, val signature: String) {
    fun json(): JSONObject = JSONObject().put("keyId", keyId).put("payload", payload).put("signature", signature)
    companion object {
        fun read(j: JSONObject) = SubscriptionProof(
            keyId = j.getString("keyId"),
            payload = j.getString("payload"),
            signature = j.getString("signature"),
        )
    }
}
