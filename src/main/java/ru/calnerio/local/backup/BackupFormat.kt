/*
 * Writes a backup as a JSON envelope with a format tag, version 1, the vault header in Base64 and
 * the manifest encrypted under the vault key, and reads it back. open derives a key from the
 * password and the header's salt and iteration count, then unwraps the stored key. It hands that
 * key to manifest, which checks that the header matches, decrypts the file list and validates
 * every entry.
 */
package ru.calnerio.local.backup

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject
import ru.calnerio.local.storage.CatalogueCodec
import ru.calnerio.local.storage.VaultCrypto

object BackupFormat {
    /**
     * open returns the raw header, the unwrapped key and the validated manifest together.
     */
    data class Opened(val header: ByteArray, val key: ByteArray, val manifest: BackupManifest)

    /**
     * Lowercase hex of a SHA-256 digest is always 64 characters, the form manifest requires for
     * hash.
     */
    fun hash(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun blob(hash: String): String = "mmblob-$hash.enc"

    fun supported(name: String): Boolean =
        CatalogueCodec.isRecord(name) || name.endsWith(".m4a.enc") || name.endsWith(".photo.enc") || name.endsWith(".thumb.enc")

    fun seal(header: ByteArray, manifest: BackupManifest, key: ByteArray): ByteArray {
        val envelope = JSONObject().put("format", "CalneRioFullBackup").put("version", 1)
            .put("header", Base64.getEncoder().encodeToString(header))
            .put("manifest", Base64.getEncoder().encodeToString(VaultCrypto.encrypt(manifest.json().toString().toByteArray(), key)))
        return envelope.toString().toByteArray()
    }

    fun open(bytes: ByteArray, password: CharArray): Opened {
        val envelope = JSONObject(String(bytes))
        require(envelope.getString("format") == "CalneRioFullBackup" && envelope.getInt("version") == 1) { "Неизвестный формат резервной копии" }
        val header = Base64.getDecoder().decode(envelope.getString("header"))
        val metadata = JSONObject(String(header))
        require(metadata.getString("format") == "CalneRioVault" && metadata.getInt("version") == 1)
        val storageKey = VaultCrypto.passwordKey(password, Base64.getDecoder().decode(metadata.getString("salt")), metadata.getInt("iterations"))
        // Any decryption failure is reported as a wrong password or damaged copy, and the
        // password-derived key is zeroed in either case.
        val key = try {
            VaultCrypto.decrypt(Base64.getDecoder().decode(metadata.getString("wrappedKey")), storageKey)
        } catch (source: Exception) {
            throw IllegalArgumentException("Неверный пароль рабочей папки или повреждённая копия", source)
        } finally { storageKey.fill(0) }
        // On success the key is handed out inside Opened without being cleared. Any failure,
        // including a key that is not 32 bytes long, zeroes it before rethrowing.
        try {
            require(key.size == 32)
            return Opened(header, key, manifest(bytes, key, header))
        } catch (source: Exception) { key.fill(0); throw source }
    }

    fun manifest(bytes: ByteArray, key: ByteArray, expectedHeader: ByteArray): BackupManifest {
        val envelope = JSONObject(String(bytes))
        require(envelope.getString("format") == "CalneRioFullBackup" && envelope.getInt("version") == 1)
        // Rejects an envelope whose header differs from the caller's, which ties the backup to one
        // vault.
        require(Base64.getDecoder().decode(envelope.getString("header")).contentEquals(expectedHeader)) { "Облачная папка принадлежит другой рабочей папке" }
        val data = JSONObject(String(VaultCrypto.decrypt(Base64.getDecoder().decode(envelope.getString("manifest")), key)))
        val array = data.getJSONArray("files"); require(array.length() <= MAXIMUM)
        val seen = mutableSetOf<String>(); val entries = ArrayList<BackupEntry>(array.length())
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index); val name = item.getString("name"); val hash = item.getString("hash"); val size = item.getLong("size")
            // seen.add returns false for a repeated name, so a duplicate fails just as bad
            // characters or an unsupported suffix do.
            require(name.length <= 240 && name.matches(Regex("[a-zA-Z0-9._-]+")) && supported(name) && seen.add(name)) { "Некорректное имя файла копии" }
            // Sizes run from MINIMUM (32) to 536_870_912 bytes, which is 512 MiB, so a 31-byte
            // entry is rejected.
            require(hash.matches(Regex("[0-9a-f]{64}")) && size in MINIMUM..536_870_912L) { "Некорректный размер файла копии" }
            entries.add(BackupEntry(name, hash, size))
        }
        return BackupManifest(data.getString("createdAt"), entries)
    }

    private const val MAXIMUM = 100_000; private const val MINIMUM = 32L
}
