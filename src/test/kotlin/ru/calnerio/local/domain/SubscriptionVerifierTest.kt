/*
 * Checks SubscriptionVerifier with proofs built the same way a server would. The payload is JSON
 * bytes encoded as base64url without padding, and the signature is SHA256withRSA over those same
 * bytes, also base64url. The proof names keyId, which the verifier looks up in its map of public
 * keys. Each case of refusal must throw IllegalArgumentException.
 */
package ru.calnerio.local.domain

import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Instant
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Needs only org.json and files: the framework's Application, not the app's.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SubscriptionVerifierTest {
    /**
     * A fresh 2048-bit pair is made for each test instance, so only proofs signed here can verify
     * against this map.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val keyId = "subscription-2026-01"
    private val verifier = SubscriptionVerifier(mapOf(keyId to keys.public))
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /**
     * accountId is "42" and audience defaults to the app id; verify must match both against its
     * own expectations.
     */
    private fun payload(audience: String = "ru.calnerio.local", validUntil: String = "2026-02-01T00:00:00Z") =
        JSONObject().put("version", 1).put("audience", audience).put("accountId", "42").put("revision", 3)
            .put("freeClientLimit", 15).put("enforced", true).put("paymentsEnabled", true)
            .put("issuedAt", "2026-01-01T00:00:00Z").put("validUntil", validUntil).put("status", "active")
            .toString().toByteArray()

    /**
     * Signs exactly the bytes that go into the proof, so any change to the payload breaks the
     * signature.
     */
    private fun sign(bytes: ByteArray): String = b64.encodeToString(
        Signature.getInstance("SHA256withRSA").apply { initSign(keys.private); update(bytes) }.sign(),
    )

    /**
     * The signature defaults to one over these bytes. Passing another one lets a test pair a
     * payload with a signature that does not belong to it.
     */
    private fun proof(bytes: ByteArray, signature: String = sign(bytes)) =
        SubscriptionProof(keyId, b64.encodeToString(bytes), signature)

    @Test
    fun acceptsProofSignedByTrustedKey() {
        val verified = verifier.verify(proof(payload()), "42")
        assertEquals(Instant.parse("2026-02-01T00:00:00Z"), verified.validUntil)
        // At a time before validUntil the status reads "active".
        assertEquals("active", verified.status(Instant.parse("2026-01-15T00:00:00Z")))
    }

    @Test
    fun refusesForeignKeyAudienceAccountAndTampering() {
        val good = proof(payload())
        // A verifier built with no arguments does not know keyId and refuses even a proof that is
        // correctly signed.
        assertThrows(IllegalArgumentException::class.java) { SubscriptionVerifier().verify(good, "42") }
        assertThrows(IllegalArgumentException::class.java) { verifier.verify(good, "43") }
        assertThrows(IllegalArgumentException::class.java) { verifier.verify(proof(payload("ru.other")), "42") }
        // The payload now carries a later validUntil but keeps the signature of the untouched
        // payload, so the signature check fails.
        val tampered = proof(payload(validUntil = "2099-01-01T00:00:00Z"), good.signature)
        assertThrows(IllegalArgumentException::class.java) { verifier.verify(tampered, "42") }
    }
}
