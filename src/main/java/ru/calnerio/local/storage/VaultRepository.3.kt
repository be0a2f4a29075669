package ru.calnerio.local.storage

import android.content.Context
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import ru.calnerio.local.domain.ArchiveSnapshot
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.newId
import org.json.JSONObject

class VaultRepository(
    context: Context,
    private val installationDeviceId: String,
) {
    private val appContext = context.applicationContext
    internal val deviceCache = DeviceCatalogueCache(appContext)

    private val mutableState = MutableStateFlow(VaultState())
    private val operationGate = Mutex()
    private var store: ArchiveStore? = null
    private var key: ByteArray? = null
    private var headerFile: StoredFile? = null
    private var variableSecret: ByteArray? = null
    private var portableIndex: StoredFile? = null
    private var markerFile: StoredFile? = null
    private var cacheDirty = false
    private var indexRevision = 0L
    private var headerFingerprint = ""
    private val versions: MutableMap<String, MutableList<StoredFile>> = mutableMapOf()

    internal fun loadLocked(target: ArchiveStore, dataKey: ByteArray, demo: Boolean) {
        // The data key must be exactly 32 bytes. Any other length throws before any state is
        // touched.
        require(dataKey.size == 32)
        store = target
        key = dataKey
        versions.clear()
        headerFile = requireNotNull(deviceCache.header(target))
        headerFingerprint = fingerprint(target)
        cacheDirty = false
        portableIndex = null
        markerFile = null
        // Reuse the device catalogue cache when its marker says it is clean.
        target.cacheIdentity?.let(deviceCache::pointers)
            ?.let { pointers ->
                runCatching {
                    val marker = readMarker(target, pointers.marker, dataKey)
                    // A marker flagged dirty throws inside runCatching. Any failure in this block
                    // falls through to the full folder scan below instead of failing the unlock.
                    require(!marker.getBoolean("dirty"))
                    deviceCache.load(
                        target,
                        headerFingerprint,
                        dataKey,
                        marker.getString("generation"),
                    )
                }.getOrNull()?.let { loaded ->
                    target.seed(loaded.entries)
                    markerFile = pointers.marker
                    portableIndex = loaded.index
                    indexRevision = CatalogueCodec.revision(loaded.index.name)
                    loaded.catalogue.files.forEach { (id, records) ->
                        versions[id] = records.toMutableList()
                    }
                    mutableState.value = VaultState(
                        unlocked = true,
                        demoMode = demo,
                        vaultFolderName = target.label,
                        snapshot = loaded.catalogue.snapshot,
                    )
                    // The cached catalogue was accepted, so the folder listing and index decoding
                    // are skipped entirely.
                    return
                }
            }
        reportProgress("Проверка рабочей папки")
        val listing = target.refresh()
        headerFile = requireNotNull(listing.firstOrNull { it.name == "calnerio.vault" })
        markerFile = listing.firstOrNull { it.name == "calnerio-cache-state.enc" }
        val indexFiles = listing.filter { CatalogueCodec.isIndex(it.name) }
        // Take the newest index file that decrypts and decodes.
        val decodedIndex = indexFiles
            .sortedByDescending { CatalogueCodec.revision(it.name) }
            .firstNotNullOfOrNull { candidate ->
                runCatching {
                    val plain = target.read(candidate).use { input ->
                        VaultCrypto.decrypt(input.readBytes(), dataKey)
                    }
                    try {
                        CatalogueCodec.decode(plain, listing)
                    } finally {
                        plain.fill(0)
                    }
                }.getOrNull()?.let { candidate to it }
            }
        // The revision counter takes the highest revision among all index files, including ones
        // that failed to decode. A new index name therefore never reuses a number. For example,
        // with r3 corrupt and r2 decoded, the next write is r4.
        indexRevision = indexFiles.maxOfOrNull { CatalogueCodec.revision(it.name) } ?: 0L
        if (decodedIndex != null) {
            val (source, catalogue) = decodedIndex
            catalogue.files.forEach { (id, records) -> versions[id] = records.toMutableList() }
            portableIndex = source
            mutableState.value = VaultState(
                unlocked = true,
                demoMode = demo,
                vaultFolderName = target.label,
                snapshot = catalogue.snapshot,
                warnings = catalogue.files.values.filter { it.size > 1 }.map { history ->
                    "Сохранены предыдущие версии: ${history.first().name}"
                },
            )
            cacheSafelyLocked()
            return
        }
        // No usable index: rebuild the catalogue from the record files, keeping the newest revision of each record.
        val clients = LinkedHashMap<String, Client>()
        val meetings = LinkedHashMap<String, Meeting>()
        val warnings = mutableListOf<String>()
        val recordFiles = listing.filter { CatalogueCodec.isRecord(it.name) }
        recordFiles.forEachIndexed { index, file ->
            reportProgress("Создание каталога рабочей папки", index, recordFiles.size)
            try {
                val plaintext = target.read(file).use { input ->
                    VaultCrypto.decrypt(input.readBytes(), dataKey)
                }
                try {
                    if (file.name.endsWith(".client.enc")) {
                        val next = RecordCodec.readClient(plaintext)
                        // Every readable file is recorded under its id, older revisions included,
                        // so the version history keeps all of them.
                        versions.getOrPut(next.id) { mutableListOf() } += file
                        // Only a strictly higher revision replaces the kept record. With equal
                        // revisions, the file met first in the listing wins.
                        if ((clients[next.id]?.revision ?: 0) < next.revision) clients[next.id] = next
                    } else {
                        val next = RecordCodec.readMeeting(plaintext)
                        versions.getOrPut(next.id) { mutableListOf() } += file
                        if ((meetings[next.id]?.revision ?: 0) < next.revision) meetings[next.id] = next
                    }
                } finally {
                    plaintext.fill(0)
                }
            } catch (_: Exception) {
                warnings += "Не удалось прочитать ${file.name}. Файл сохранён для восстановления."
            }
        }
        mutableState.value = VaultState(
            unlocked = true,
            demoMode = demo,
            vaultFolderName = target.label,
            snapshot = ArchiveSnapshot(clients.values.toList(), meetings.values.toList()),
            warnings = warnings,
        )
        // The index is encoded from the full records in the current snapshot. The switch to
        // summaries must come after this call.
        checkpointLocked(rebuildPortable = true)
        mutableState.value = mutableState.value.copy(
            snapshot = ArchiveSnapshot(
                clients.values.map(CatalogueCodec::summarize),
                meetings.values.map(CatalogueCodec::summarize),
            ),
        )
    }

    private fun checkpointLocked(rebuildPortable: Boolean = false) {
        val target = requireNotNull(store)
        val dataKey = requireNotNull(key)
        // Once a device cache and an index exist, ordinary checkpoints refresh only the cache and
        // do not write a new portable index.
        if (!rebuildPortable && target.cacheIdentity != null && portableIndex != null) {
            cacheSafelyLocked()
            return
        }
        try {
            val plain = CatalogueCodec.encode(mutableState.value.snapshot, versions)
            try {
                // Pre-increment gives the new file a revision above every known one. The id
                // fragment keeps names distinct if the revision collides.
                val file = target.create("calnerio-index-r${++indexRevision}-${newId().take(8)}.enc") { output ->
                    output.write(VaultCrypto.encrypt(plain, dataKey))
                }
                // Read the new index back and make sure it round-trips before dropping the older ones.
                val checked = target.read(file).use { input ->
                    VaultCrypto.decrypt(input.readBytes(), dataKey)
                }
                // If the read-back differs from what was written, this throws. The older index
                // files are then never deleted.
                check(MessageDigest.isEqual(plain, checked))
                portableIndex = file
                // Delete failures are ignored. Leftover older indexes sort below the new revision
                // on the next load.
                target.list()
                    .filter { CatalogueCodec.isIndex(it.name) && it.name != file.name }
                    .forEach { candidate ->
                        runCatching { deleteStored(target, candidate) }
                    }
                cacheSafelyLocked(plain)
            } finally {
                plain.fill(0)
            }
        } catch (_: Exception) {
            // On failure the catalogue state stays in memory, and the next unlock rebuilds from
            // the record files.
            mutableState.value = mutableState.value.copy(
                warnings = mutableState.value.warnings +
                    "Каталог не обновлён. При следующем открытии он будет восстановлен из файлов.",
            )
        }
    }

    private fun readMarker(
        target: ArchiveStore,
        file: StoredFile,
        dataKey: ByteArray,
    ): JSONObject {
        val plain = target.read(file).use { input ->
            VaultCrypto.decrypt(input.readBytes(), dataKey)
        }
        try {
            val marker = JSONObject(String(plain, Charsets.UTF_8))
            // This rejects JSON that decrypts but is not a cache-state marker.
            require(marker.getString("format") == "CalneRioCacheState")
            return marker
        } finally {
            plain.fill(0)
        }
    }

}
