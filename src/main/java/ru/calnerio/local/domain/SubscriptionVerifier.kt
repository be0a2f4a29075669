/*
 * Checks a server-signed subscription proof for one account and turns it into a
 * VerifiedSubscription. verify runs in a fixed order: cheap size and alphabet checks, key lookup
 * by keyId, an RSA SHA-256 signature check, then JSON field checks, and it builds the result only
 * after every check passes. Any failed check throws instead of returning null, and keys come from
 * the constructor, defaulting to trustedKeys.
 */
package ru.calnerio.local.domain

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import org.json.JSONObject

class SubscriptionVerifier(
    private val keys: Map<String, PublicKey> = trustedKeys(),
) {
    /**
     * A failed require throws IllegalArgumentException, while a missing or mistyped JSON field or
     * a bad timestamp throws from org.json or Instant.parse.
     */
    fun verify(proof: SubscriptionProof, accountId: String): VerifiedSubscription {
        // The length caps apply to the encoded strings, so oversized input is rejected before any
        // decoding or crypto work.
        require(proof.payload.length in 1..12_000 && proof.signature.length in 1..1_000) {
            "Некорректное подтверждение абонемента"
        }
        // Accepts only the URL-safe Base64 alphabet without '=' padding, so padded or
        // standard-alphabet input fails here rather than in the decoder.
        val payloadAlphabet = "[A-Za-z0-9_-]+".toRegex()
        require(payloadAlphabet.matches(proof.payload) && payloadAlphabet.matches(proof.signature)) {
            "Некорректная подпись абонемента"
        }
        val key = requireNotNull(keys[proof.keyId]) { "Неизвестная подпись сервера. Обновите приложение." }
        val payloadBytes = Base64.getUrlDecoder().decode(proof.payload)
        // The signature covers the decoded payload bytes rather than the Base64 text, and those
        // same bytes are parsed below, so the fields that are read are exactly the ones that were
        // signed.
        val cryptoProtocol = Signature.getInstance("SHA256withRSA")
        cryptoProtocol.initVerify(key)
        cryptoProtocol.update(payloadBytes)
        val signatureIsValid = cryptoProtocol.verify(Base64.getUrlDecoder().decode(proof.signature))
        require(signatureIsValid) { "Не удалось проверить подпись абонемента" }
        val data = JSONObject(payloadBytes.toString(Charsets.UTF_8))
        require(
            data.getInt("version") == 1 &&
                data.getString("audience") == "ru.calnerio.local",
        ) { "Подтверждение предназначено для другого приложения" }
        require(
            accountId.matches("[1-9][0-9]{0,18}".toRegex()) &&
                data.getString("accountId") == accountId,
        ) { "Подтверждение относится к другому аккаунту" }
        // Revision must be a JSON integer, which rejects a fractional value before getLong below
        // could truncate it.
        require(data.get("revision") is Int || data.get("revision") is Long)
        require(data.get("freeClientLimit") is Int && data.getInt("freeClientLimit") in 1..9_999)
        require(data.get("enforced") is Boolean && data.get("paymentsEnabled") is Boolean)
        val issuedAt = Instant.parse(data.getString("issuedAt"))
        val validUntil = if (data.isNull("validUntil")) {
            null
        } else {
            Instant.parse(data.getString("validUntil"))
        }
        // The declared status must agree with the validity window in the payload.
        val expectedStatus = when {
            // Status is judged against issuedAt, not the device clock: issued at 10:00 with
            // validUntil 11:00 gives active, validUntil 10:00 gives expired, and a null validUntil
            // gives none.
            validUntil == null -> "none"
            validUntil > issuedAt -> "active"
            else -> "expired"
        }
        require(data.getString("status") == expectedStatus && data.getLong("revision") >= 0) {
            "Несогласованное состояние абонемента"
        }
        return VerifiedSubscription(
            proof = proof,
            accountId = accountId,
            validUntil = validUntil,
            revision = data.getLong("revision"),
            source = data.takeUnless { it.isNull("source") }?.getString("source"),
            issuedAt = issuedAt,
            freeClientLimit = data.getInt("freeClientLimit"),
            enforced = data.getBoolean("enforced"),
            paymentsEnabled = data.getBoolean("paymentsEnabled"),
        )
    }

    companion object {
        /**
         * Removes the PEM armour lines and all whitespace, then decodes the remaining Base64 as an
         * X.509 SubjectPublicKeyInfo RSA key.
         */
        fun publicKey(pem: String): PublicKey = KeyFactory.getInstance("RSA").generatePublic(
            X509EncodedKeySpec(
                Base64.getDecoder().decode(
                    pem.replace("-----BEGIN PUBLIC KEY-----", "")
                        .replace("-----END PUBLIC KEY-----", "")
                        .replace("\\s".toRegex(), ""),
                ),
            ),
        )

        /**
         * Maps each keyId a proof may name to its verification key, and verify rejects any keyId
         * missing from this map.
         */
        fun trustedKeys(): Map<String, PublicKey> = mapOf(
            "subscription-2026-01" to publicKey(
                """-----BEGIN PUBLIC KEY-----
MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzXJD74HSms4bvdWRYDhb
ALdKzg0aJ5nWwBO6MsN81YrLgC77bnz22bJNOPayQ9Zw/agcDlYMRnRTSfmhHE6M
w9Miv6+nodVCQ8DlP1fDLzDv54iLN5i2mbCXl5hJzMf1GYIoHkrVdr/L8ag1Q5Vx
iwPEEr/jVLnI1NIRhxey64wLMKc6XyvRD9McEpuaibgGkphC2JOXBzkmHQAspIvo
pG6NLlu9lwb1syOOvXOpRySyYcOb5qGu7PGQOHmVpmevMdNYoMfabpPFq0/MSHEA
0yUypMqt9EKo8KPq6WvaG/bw0l68JeYjTamgN5oKAnQN5hGZ9bYdhKTfUmebl1aU
HQIDAQAB
-----END PUBLIC KEY-----""",
            ),
        )
    }
}
