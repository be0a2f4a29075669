package ru.calnerio.local.storage

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Шифрование рабочей папки: ключ из пароля (PBKDF2-HMAC-SHA512) и AES-256-GCM по сегментам.
 *
 * Формат файла: "CRV1", 7 байт случайного префикса nonce, затем сегменты по 64 КиБ открытого
 * текста, каждый со своим тегом. Nonce сегмента — префикс, номер сегмента и признак последнего;
 * последний сегмент всегда короче полного (при кратной длине — пустой), поэтому обрезка,
 * перестановка и подмена сегментов не проходят проверку. Неверный ключ даёт AEADBadTagException,
 * повреждённый заголовок или обрезанный файл — [GeneralSecurityException] с описанием.
 */
object VaultCrypto {
    const val ITERATIONS = 210_000
    private const val CHUNK = 64 * 1024
    private const val TAG = 16
    private val MAGIC = "CRV1".toByteArray(Charsets.US_ASCII)
    private const val PREFIX = 7
    private val random = SecureRandom()

    fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    /** 32-байтовый ключ из пароля; [iterations] берётся из заголовка папки. */
    fun passwordKey(password: CharArray, salt: ByteArray, iterations: Int = ITERATIONS): ByteArray {
        val spec = PBEKeySpec(password, salt, iterations, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    fun encrypt(plain: ByteArray, key: ByteArray): ByteArray =
        ByteArrayOutputStream(plain.size + plain.size / CHUNK * TAG + 32).also {
            encryptStream(ByteArrayInputStream(plain), it, key)
        }.toByteArray()

    fun decrypt(data: ByteArray, key: ByteArray): ByteArray =
        ByteArrayOutputStream(data.size).also { decryptStream(ByteArrayInputStream(data), it, key) }.toByteArray()

    fun encryptStream(input: InputStream, output: OutputStream, key: ByteArray) {
        val header = MAGIC + randomBytes(PREFIX)
        output.write(header)
        val buffer = ByteArray(CHUNK)
        var index = 0
        while (true) {
            val read = input.readFully(buffer, CHUNK)
            val last = read < CHUNK
            output.write(cipher(Cipher.ENCRYPT_MODE, key, header, index++, last).doFinal(buffer, 0, read))
            if (last) break
        }
        buffer.fill(0)
    }

    fun decryptStream(input: InputStream, output: OutputStream, key: ByteArray) {
        val header = ByteArray(MAGIC.size + PREFIX)
        if (input.readFully(header, header.size) != header.size || !header.copyOf(MAGIC.size).contentEquals(MAGIC)) {
            throw GeneralSecurityException("Файл не является зашифрованной записью CalneRio")
        }
        val buffer = ByteArray(CHUNK + TAG)
        var index = 0
        while (true) {
            val read = input.readFully(buffer, buffer.size)
            if (read < TAG) throw GeneralSecurityException("Зашифрованный файл обрезан")
            val last = read < buffer.size
            val plain = cipher(Cipher.DECRYPT_MODE, key, header, index++, last).doFinal(buffer, 0, read)
            output.write(plain)
            plain.fill(0)
            if (last) break
        }
    }

    // Reads until [count] bytes or the end of the stream; returns how many were read.
    private fun InputStream.readFully(buffer: ByteArray, count: Int): Int {
        var total = 0
        while (total < count) {
            val read = read(buffer, total, count - total)
            if (read < 0) break
            total += read
        }
        return total
    }

    private fun cipher(mode: Int, key: ByteArray, header: ByteArray, index: Int, last: Boolean): Cipher {
        require(key.size == 32) { "Ключ шифрования должен быть 32 байта" }
        val nonce = ByteBuffer.allocate(12).put(header, MAGIC.size, PREFIX).putInt(index)
            .put(if (last) 1 else 0).array()
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG * 8, nonce))
            updateAAD(header)
        }
    }
}
