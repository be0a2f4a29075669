/*
 * Keeps an encrypted per-device snapshot of an archive catalogue, keyed by the SHA-256 hex of the
 * store's cache identity. save first writes the encrypted JSON payload atomically under
 * noBackupFilesDir, then records the header and marker pointers in private SharedPreferences. load
 * decrypts that file and returns it only when format, identity, fingerprint, generation and the
 * index file's current stat all still match. header prefers the remembered pointer and falls back
 * to a listing scan.
 */
package ru.calnerio.local.storage

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Зашифрованный локальный слепок каталога архива, привязанный к идентичности хранилища.
 */
class DeviceCatalogueCache(private val context: Context) {
    data class Pointers(
        val header: StoredFile,
        val marker: StoredFile,
    )

    data class Loaded(
        val catalogue: CatalogueCodec.Loaded,
        val entries: List<StoredFile>,
        val index: StoredFile,
    )

    private val prefs = context.getSharedPreferences("vault-catalogue-pointers", Context.MODE_PRIVATE)

    /**
     * Hex digest of the identity bytes in the default charset, giving a 64-character name for both
     * the file and the preference key. For example, byte -1 formats as "ff".
     */
    private fun id(identity: String): String = MessageDigest.getInstance("SHA-256")
        .digest(identity.toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun file(identity: String): AtomicFile {
        val dir = File(context.noBackupFilesDir, "vault-catalogues").apply { mkdirs() }
        return AtomicFile(File(dir, "${id(identity)}.enc"))
    }

    /**
     * A missing preference throws in requireNotNull, and malformed JSON also throws, so both cases
     * yield null.
     */
    fun pointers(identity: String): Pointers? = runCatching {
        val json = JSONObject(requireNotNull(prefs.getString(id(identity), null)))
        Pointers(
            decodeFile(json.getJSONObject("header")),
            decodeFile(json.getJSONObject("marker")),
        )
    }.getOrNull()

    fun header(target: ArchiveStore): StoredFile? {
        val pointer = target.cacheIdentity?.let(::pointers)?.header
        // The remembered header is returned only if stat neither throws nor returns null.
        // Otherwise the full listing is searched for calnerio.vault.
        pointer?.let { remembered -> runCatching { target.stat(remembered) }.getOrNull()?.let { return it } }
        return target.list().firstOrNull { it.name == "calnerio.vault" }
    }

    fun save(
        identity: String,
        fingerprint: String,
        key: ByteArray,
        generation: String,
        catalogue: ByteArray,
        entries: List<StoredFile>,
        index: StoredFile,
        pointers: Pointers,
    ) {
        val payload = JSONObject()
            .put("format", "CalneRioDeviceCatalogue")
            .put("version", 1)
            .put("identity", identity)
            .put("fingerprint", fingerprint)
            .put("generation", generation)
            .put("catalogue", JSONObject(String(catalogue)))
            .put("entries", JSONArray(entries.map(::encodeFile)))
            .put("index", encodeFile(index))
            .toString()
            .toByteArray()
        val destination = file(identity)
        // AtomicFile writes to a side file. finishWrite makes it current, and failWrite discards
        // it so the previous snapshot survives.
        val output = destination.startWrite()
        try {
            output.write(VaultCrypto.encrypt(payload, key))
            destination.finishWrite(output)
        } catch (failure: Exception) {
            destination.failWrite(output)
            throw failure
        } finally {
            // The plaintext payload is zeroed whether the write succeeds or fails.
            payload.fill(0)
        }
        // Pointers are stored only after the encrypted file is committed. commit is synchronous,
        // and a false result throws IllegalStateException.
        check(prefs.edit().putString(id(identity), JSONObject()
            .put("header", encodeFile(pointers.header))
            .put("marker", encodeFile(pointers.marker))
            .toString()).commit())
    }

    fun load(
        target: ArchiveStore,
        fingerprint: String,
        key: ByteArray,
        generation: String,
    ): Loaded? = runCatching {
        val identity = requireNotNull(target.cacheIdentity)
        val encrypted = file(identity).openRead().use { it.readBytes() }
        val payload = VaultCrypto.decrypt(encrypted, key)
        try {
            val json = JSONObject(String(payload))
            require(json.getString("format") == "CalneRioDeviceCatalogue" && json.getInt("version") == 1)
            require(json.getString("identity") == identity && json.getString("fingerprint") == fingerprint)
            require(json.getString("generation") == generation)
            val expectedIndex = decodeFile(json.getJSONObject("index"))
            // Rejects the snapshot if the index file changed since saving: its name, size and
            // modification time must equal the stored values.
            val currentIndex = requireNotNull(target.stat(expectedIndex))
            require(currentIndex.name == expectedIndex.name &&
                currentIndex.size == expectedIndex.size &&
                currentIndex.modified == expectedIndex.modified)
            val array = json.getJSONArray("entries")
            val entries = (0 until array.length()).map { decodeFile(array.getJSONObject(it)) }
            // The catalogue is decoded from this re-serialized UTF-8 form, not from the bytes
            // originally passed to save.
            val canonical = json.getJSONObject("catalogue").toString().toByteArray(Charsets.UTF_8)
            Loaded(CatalogueCodec.decode(canonical, entries), entries, currentIndex)
        } finally {
            payload.fill(0)
        }
    }.getOrNull()

    companion object {
        const val MARKER = "calnerio-cache-state.enc"

        private fun encodeFile(file: StoredFile) = JSONObject()
            .put("name", file.name)
            .put("locator", file.locator)
            .put("size", file.size)
            .put("modified", file.modified)

        private fun decodeFile(json: JSONObject) = StoredFile(
            json.getString("name"),
            json.getString("locator"),
            json.getLong("size"),
            json.getLong("modified"),
        )
    }
}
