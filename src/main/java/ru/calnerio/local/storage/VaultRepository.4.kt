package ru.calnerio.local.storage

import android.content.Context
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import ru.calnerio.local.domain.ArchiveSnapshot
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.newId

class VaultRepository(private val context: Context) {
    private val mutableState = MutableStateFlow(VaultState())
    private val mutex = Mutex()

    private var store: ArchiveStore? = null
    private var key: ByteArray? = null
    private val versions: MutableMap<String, List<StoredFile>> = mutableMapOf()
    private var headerFile: StoredFile? = null
    private var portableIndex: StoredFile? = null
    private var markerFile: StoredFile? = null
    private val deviceCache = DeviceCatalogueCache(context)
    private var headerFingerprint: String? = null
    private var cacheDirty = false

    private fun writeMarkerLocked(dirty: Boolean, generation: String) {
        val store = requireNotNull(this.store)
        val key = requireNotNull(this.key)
        val plaintext = JSONObject()
            .put("format", "CalneRioCacheState")
            .put("dirty", dirty)
            .put("generation", generation)
            .toString()
            .toByteArray(Charsets.UTF_8)
        try {
            val ciphertext = VaultCrypto.encrypt(plaintext, key)
            markerFile = markerFile?.let { store.replaceCacheMarker(it) { output -> output.write(ciphertext) } }
                ?: store.create("calnerio-cache-state.enc") { output -> output.write(ciphertext) }
            // Read the marker back to confirm it was stored intact.
            store.read(requireNotNull(markerFile)).use {
                // The stored bytes are decrypted and compared in constant time with the plaintext.
                // Any mismatch throws.
                check(MessageDigest.isEqual(plaintext, VaultCrypto.decrypt(it.readBytes(), key)))
            }
        } finally {
            // Zeroes the plaintext marker even when encryption or the check fails.
            plaintext.fill(0)
        }
    }

    /**
     * Writes the dirty marker once per clean period, and only when the store has a cache identity.
     * The flag is set after the write succeeds, so a failed write is tried again next time.
     */
    private fun markDirtyLocked() {
        val current = store ?: return
        if (current.cacheIdentity == null || cacheDirty) return
        writeMarkerLocked(dirty = true, generation = newId())
        cacheDirty = true
    }

    /**
     * Order matters: a dirty marker must exist before the cache is saved, and the clean marker is
     * written only after the save with the same generation. If any step throws, the marker stays
     * dirty and the failure becomes only a warning.
     */
    private fun cacheSafelyLocked(encodedCatalogue: ByteArray? = null) {
        val store = requireNotNull(this.store)
        val identity = store.cacheIdentity ?: return
        val index = portableIndex ?: return
        try {
            if (markerFile == null) writeMarkerLocked(dirty = true, generation = newId())
            val generation = newId()
            val catalogue = encodedCatalogue ?: CatalogueCodec.encode(mutableState.value.snapshot, versions)
            try {
                deviceCache.save(
                    identity = identity,
                    headerFingerprint = headerFingerprint,
                    dataKey = requireNotNull(key),
                    generation = generation,
                    encodedCatalogue = catalogue,
                    directory = store.list(),
                    documentIndex = index,
                    pointers = DeviceCatalogueCache.Pointers(requireNotNull(headerFile), requireNotNull(markerFile)),
                )
                writeMarkerLocked(dirty = false, generation = generation)
                cacheDirty = false
            } finally {
                // A caller-supplied catalogue belongs to the caller, so only a buffer encoded here
                // is zeroed.
                if (encodedCatalogue == null) catalogue.fill(0)
            }
        } catch (exception: Exception) {
            mutableState.value = mutableState.value.copy(
                warnings = mutableState.value.warnings + "Быстрый каталог не обновлён. Следующий вход выполнит проверку файлов."
            )
        }
    }

    suspend fun rebuildCatalogue() = withContext(Dispatchers.IO) {
        mutex.withLock {
            val target = requireNotNull(store)
            val dataKey = requireNotNull(key)
            // Marks the cache dirty before reloading, so an interrupted reload does not leave a
            // cache that looks valid.
            markDirtyLocked()
            loadLocked(target, dataKey, mutableState.value.demo)
        }
    }

    private fun clientLocked(id: String): Client {
        val client = mutableState.value.snapshot.clients.firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("Клиент не найден")
        if (client.contentLoaded) return client
        // Picks the file with the highest revision parsed from its name.
        val file = requireNotNull(versions[id]?.maxByOrNull { it.name.recordRevision() })
        val bytes = requireNotNull(store).read(file).use { VaultCrypto.decrypt(it.readBytes(), requireNotNull(key)) }
        val loaded = try {
            RecordCodec.readClient(bytes)
        } finally {
            bytes.fill(0)
        }
        // A different id or revision means the file no longer matches the listed record.
        if (loaded.id != id || loaded.revision != client.revision) {
            throw IllegalStateException("Карточка изменилась. Откройте папку заново.")
        }
        val current = mutableState.value
        val snapshot = current.snapshot
        mutableState.value = current.copy(snapshot = snapshot.copy(clients = snapshot.clients.map {
            if (it.id == id) loaded else it
        }))
        return loaded
    }

    private fun meetingLocked(id: String): Meeting {
        val meeting = mutableState.value.snapshot.meetings.firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("Встреча не найдена")
        if (meeting.contentLoaded) return meeting
        val file = requireNotNull(versions[id]?.maxByOrNull { it.name.recordRevision() })
        val bytes = requireNotNull(store).read(file)
            .use { VaultCrypto.decrypt(it.readBytes(), requireNotNull(key)) }
        val loaded = try {
            RecordCodec.readMeeting(bytes)
        } finally {
            bytes.fill(0)
        }
        if (loaded.id != id || loaded.revision != meeting.revision) {
            throw IllegalStateException("Запись изменилась. Откройте папку заново.")
        }
        val current = mutableState.value
        val snapshot = current.snapshot
        mutableState.value = current.copy(snapshot = snapshot.copy(meetings = snapshot.meetings.map {
            if (it.id == id) loaded else it
        }))
        return loaded
    }

    /**
     * "x-r12.md.enc" gives 12. A name without a revision suffix gives 0.
     */
    private fun String.recordRevision(): Int =
        Regex("""-r(\d+)\.(?:client|md)\.enc$""").find(this)?.groupValues?.get(1)?.toIntOrNull() ?: 0

}
