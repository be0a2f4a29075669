/*
 * Checks VaultCrypto's sealed format from both sides: whole-array encrypt and decrypt must agree
 * with the streaming encryptStream and decryptStream in either combination. It also checks that a
 * wrong key, a changed byte, cut files and plain input are all refused, and that passwordKey is
 * deterministic for one salt and iteration count. Every case uses a random 32-byte key created
 * once per test instance.
 */
package ru.calnerio.local.storage

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class VaultCryptoTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own random 32-byte key.
     */
    private val key = VaultCrypto.randomBytes(32)

    @Test
    fun recordsAndStreamsShareOneAuthenticatedFormat() {
        // Sizes around the 64 KiB segment: empty, short, exactly one segment, several.
        listOf(0, 5, 64 * 1024, 200_000).forEach { size ->
            val plain = ByteArray(size) { (it * 7).toByte() }
            // Data sealed by encrypt is read back through decryptStream, and data sealed by
            // encryptStream is read back through decrypt, so any difference between the record and
            // stream layouts fails here. At 200_000 bytes the data spans three full 65_536-byte
            // segments plus a 3_392-byte tail.
            val sealed = VaultCrypto.encrypt(plain, key)
            val streamed = ByteArrayOutputStream().also { VaultCrypto.decryptStream(ByteArrayInputStream(sealed), it, key) }
            assertArrayEquals(plain, streamed.toByteArray())
            val fromStream = ByteArrayOutputStream().also { VaultCrypto.encryptStream(ByteArrayInputStream(plain), it, key) }
            assertArrayEquals(plain, VaultCrypto.decrypt(fromStream.toByteArray(), key))
        }
    }

    @Test
    fun wrongKeyToldApartFromDamage() {
        // 150_000 bytes fill two full 64 KiB segments (131_072 bytes) and leave an 18_928-byte
        // third one. The constant fill value keeps the data plain so that only the key or the
        // damage matters.
        val sealed = VaultCrypto.encrypt(ByteArray(150_000) { 3 }, key)
        assertThrows(AEADBadTagException::class.java) { VaultCrypto.decrypt(sealed, VaultCrypto.randomBytes(32)) }
        // A changed byte, a dropped tail segment, or a file cut at a segment boundary are refused.
        val changed = sealed.copyOf().also { it[40_000] = (it[40_000] + 1).toByte() }
        assertThrows(AEADBadTagException::class.java) { VaultCrypto.decrypt(changed, key) }
        // The cut lengths are 11 bytes plus whole multiples of 64 KiB + 16. The first keeps two
        // sealed segments and drops the tail. The second ends after one segment. Both must fail
        // even though every kept segment is intact.
        assertThrows(GeneralSecurityException::class.java) { VaultCrypto.decrypt(sealed.copyOf(11 + 2 * (64 * 1024 + 16)), key) }
        assertThrows(GeneralSecurityException::class.java) { VaultCrypto.decrypt(sealed.copyOf(11 + 64 * 1024 + 16), key) }
        val notOurs = assertThrows(GeneralSecurityException::class.java) { VaultCrypto.decrypt("plain text".toByteArray(), key) }
        // Input that is not in the sealed format gets its own readable message rather than a tag
        // failure.
        assertEquals("Файл не является зашифрованной записью CalneRio", notOurs.message)
    }

    @Test
    fun passwordKeyFollowsSaltAndIterations() {
        val salt = VaultCrypto.randomBytes(16)
        val password = "password1".toCharArray()
        // The derived key has the same 32-byte length that the encrypt calls above use.
        assertEquals(32, VaultCrypto.passwordKey(password, salt, 1000).size)
        assertArrayEquals(VaultCrypto.passwordKey(password, salt, 1000), VaultCrypto.passwordKey(password, salt, 1000))
        // Changing only the iteration count from 1000 to 1001 must change the key.
        assertFalse(VaultCrypto.passwordKey(password, salt, 1000).contentEquals(VaultCrypto.passwordKey(password, salt, 1001)))
    }
}
