/*
 * Keeps one open vault, a folder of encrypted client and meeting records reached through an
 * ArchiveStore, and publishes its catalogue through a VaultState StateFlow alongside a progress
 * flow. Opening unwraps a 32-byte data key from the header file with the password, or restores it
 * from a DeviceSession. loadLocked then builds the catalogue from the device cache, from the
 * newest readable index file, or from a full scan of the record files. Record writes go through
 * commit, which stores a new encrypted revision, reads it back and deletes the files that versions
 * tracked for that key. checkpointLocked then refreshes the index and the device cache. One Mutex
 * guards all mutable fields, and the private Locked helpers, commit and deleteStored run only
 * while it is held.
 */
package ru.calnerio.local.storage

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.json.JSONArray
import org.json.JSONObject
import ru.calnerio.local.audio.AudioMedia
import ru.calnerio.local.diagnostics.DiagnosticSpan
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogMetric
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.domain.AccessPolicy
import ru.calnerio.local.domain.ArchiveNames
import ru.calnerio.local.domain.ArchiveSnapshot
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.MeetingText
import ru.calnerio.local.domain.Observation
import ru.calnerio.local.domain.Photo
import ru.calnerio.local.domain.Reflection
import ru.calnerio.local.domain.SyncStatus
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.domain.fourDigits
import ru.calnerio.local.domain.newId
import ru.calnerio.local.domain.now
import ru.calnerio.local.network.RemoteRecord
import ru.calnerio.local.network.SyncPayload

/**
 * Holds at most one open vault: openVault and resumeSession refuse to run while state reports
 * opened, and close resets the vault fields to their closed values.
 */
class VaultRepository(private val context: Context) {
    /**
     * Starts as a default VaultState, which is the closed state. Every change replaces the whole
     * value, usually by copy, so collectors always see a consistent snapshot together with its
     * warnings.
     */
    private val mutableState = MutableStateFlow(VaultState())
    val state: StateFlow<VaultState> = mutableState.asStateFlow()
    /**
     * Null means no work is being reported. reportProgress sets it and clearProgress resets it;
     * close also clears it.
     */
    private val mutableProgress = MutableStateFlow<WorkProgress?>(null)
    val progress: StateFlow<WorkProgress?> = mutableProgress.asStateFlow()
    /**
     * kotlinx Mutex is not reentrant, so code running inside withLock must never lock it again.
     * That is why the public methods delegate to private helpers that assume the lock is already
     * held.
     */
    private val mutex = Mutex()

    /**
     * The encrypted cache-state marker in the store. It stays null until loading finds one or
     * writeMarkerLocked creates one; after that writeMarkerLocked replaces it in place instead of
     * creating a second file.
     */
    private var markerFile: StoredFile? = null
    /**
     * The key header file. The SHA-256 of its bytes ties the device cache, editor drafts and saved
     * sessions to this particular vault.
     */
    private var headerFile: StoredFile? = null
    /**
     * The index file most recently written or decoded. While it is null, cacheSafelyLocked does
     * nothing and checkpointLocked writes a fresh index.
     */
    private var portableIndex: StoredFile? = null
    /**
     * The active archive, or null when no vault is open. Nearly every Locked helper fails with
     * requireNotNull when it is null.
     */
    private var store: ArchiveStore? = null
    /**
     * Optional gate for folder access. When it is null, the requireOpen and remember calls in open
     * and resume are skipped.
     */
    var workingFolderAccess: WorkingFolderAccess? = null
    /**
     * The 32-byte data key (loadLocked requires that size). close zeroes it before dropping the
     * reference.
     */
    private var key: ByteArray? = null
    /**
     * The highest index revision found in file names. checkpointLocked pre-increments it, so with
     * r7 present the next index is named r8.
     */
    private var indexRevision = 0L
    /**
     * Файлы ревизий каждого вида данных, найденные в vault при последнем просмотре.
     */
    private val versions = mutableMapOf<String, MutableList<StoredFile>>()
    /**
     * The application context, so that the cache and drafts do not hold on to a shorter-lived
     * context.
     */
    val appContext: Context = context.applicationContext
    /**
     * Per-device catalogue cache, looked up by the store's cacheIdentity and the header
     * fingerprint.
     */
    private val deviceCache = DeviceCatalogueCache(appContext)
    /**
     * True once the marker has been written dirty in this session. markDirtyLocked writes it only
     * once until cacheSafelyLocked clears the flag, so repeated commits do not rewrite the marker
     * each time.
     */
    private var cacheDirty = false
    /**
     * Base64 of the header's SHA-256, which is 44 characters for 32 digest bytes. It is empty
     * while closed, and draftIdentity refuses a blank value.
     */
    private var headerFingerprint = ""

    // Число активных захватов резервной копии по локатору файла; удаление
    // закреплённого файла откладывается до releaseCapture.
    private val backupPins = mutableMapOf<String, Int>()
    /**
     * The delete requested for each pinned locator. A later request for the same locator
     * overwrites the earlier one; releaseCapture performs it when the pin count reaches zero.
     */
    private val deferredDeletes = mutableMapOf<String, Pair<ArchiveStore, StoredFile>>()

    /**
     * completed and total default to 0, which reports a label with no counts.
     */
    fun reportProgress(label: String, completed: Int = 0, total: Int = 0) {
        mutableProgress.value = WorkProgress(label, completed, total)
    }

    fun clearProgress() { mutableProgress.value = null }

    /**
     * Pinned files are not deleted now. For example, a locator captured twice has a count of 2,
     * and the file is removed only when the second capture is released.
     */
    private fun deleteStored(target: ArchiveStore, file: StoredFile) {
        if ((backupPins[file.locator] ?: 0) > 0) deferredDeletes[file.locator] = target to file
        else target.delete(file)
    }

    // Инъецируемая проверка действующего абонемента.
    var hasSubscription: () -> Boolean = { false }

    // Черновики редактора.
    private val editorDrafts = EditorDraftStore(context)

    /**
     * Копия ключа шифрования активной рабочей папки из памяти. Доступна только
     * для открытой папки вне демо-режима.
     */
    suspend fun backupKey(): ByteArray = withContext(Dispatchers.IO) {
        // Returns a copy, so the caller can wipe it without clearing the live key. check throws
        // IllegalStateException when no vault is open or the vault is in demo mode.
        mutex.withLock {
            check(mutableState.value.opened && !mutableState.value.demo)
            requireNotNull(key).copyOf()
        }
    }

    /**
     * Захватывает зашифрованные записи ([CatalogueCodec.isRecord] / `.m4a.enc` /
     * `.photo.enc` / `.thumb.enc`) и байты `calnerio.vault` под локером и закрепляет
     * захваченные записи до [releaseCapture].
     */
    suspend fun captureEncrypted(target: ArchiveStore): EncryptedCapture = withContext(Dispatchers.IO) {
        // Pins are counted under the same lock as deleteStored, so no listed record can be deleted
        // between listing and pinning.
        mutex.withLock {
            // Если активный store смонтирован на ту же папку, читать через него.
            @Suppress("NAME_SHADOWING")
            val target = store?.takeIf { it.cacheIdentity != null && it.cacheIdentity == target.cacheIdentity } ?: target
            // A missing header makes the whole capture fail before anything is pinned.
            val files = target.list()
            val header = files.firstOrNull { it.name == "calnerio.vault" }
                ?: throw IllegalArgumentException("Не найден ключ рабочей папки")
            val records = files.filter {
                CatalogueCodec.isRecord(it.name) ||
                    it.name.endsWith(".m4a.enc") ||
                    it.name.endsWith(".photo.enc") ||
                    it.name.endsWith(".thumb.enc")
            }
            // The header is copied as bytes and is not pinned, because the record filter above
            // never matches it.
            val headerBytes = target.read(header).use { it.readBytes() }
            // Закрепить каждый захваченный локатор, чтобы его удаление было отложено.
            records.forEach { f -> backupPins[f.locator] = (backupPins[f.locator] ?: 0) + 1 }
            // The capture keeps the store that was actually read, which can be the active store
            // rather than the argument. releaseCapture and later reads therefore use the same
            // locators.
            EncryptedCapture(target, records, headerBytes)
        }
    }

    /**
     * Each capture is expected to be released once. A locator with no pin falls back to 1, so n
     * becomes 0; the locator is removed and any deferred delete runs.
     */
    suspend fun releaseCapture(capture: EncryptedCapture): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            capture.files.forEach { f ->
                val n = (backupPins[f.locator] ?: 1) - 1
                if (n > 0) backupPins[f.locator] = n else {
                    backupPins.remove(f.locator)
                    // A failing deferred delete is ignored, and the file stays in the folder.
                    deferredDeletes.remove(f.locator)?.let { (owner, file) -> runCatching { owner.delete(file) } }
                }
            }
        }
    }

    /**
     * Reports 0 for any store that is not a FolderArchiveStore.
     */
    val directoryQueries: Int
        get() = (store as? FolderArchiveStore)?.directoryQueries ?: 0

    /**
     * Applies the limit only to a new live client. Demo mode, a deleted client, and edits of an id
     * that is already live all skip the check, and the count passed to AccessPolicy covers live
     * clients only.
     */
    private fun requireClientCreation(client: Client) {
        val data = mutableState.value.snapshot
        if (mutableState.value.demo || client.deleted || data.clients.any { it.id == client.id && !it.deleted }) return
        check(
            AccessPolicy.canCreateClient(
                subscribed = hasSubscription(),
                clientCount = data.clients.count { !it.deleted }
            )
        ) { "Бесплатно можно вести до 15 клиентов включительно. Для добавления следующего клиента нужен действующий абонемент." }
    }

    /**
     * Saving an existing live meeting id never hits the limit. A null or new id is checked against
     * the number of live clients; saveMeetingLocked calls this for every non-deleted meeting.
     */
    fun requireEntryCreation(id: String? = null) {
        val value = mutableState.value
        if (value.demo || id != null && value.snapshot.meetings.any { it.id == id && !it.deleted }) return
        check(
            AccessPolicy.canCreateEntry(
                subscribed = hasSubscription(),
                clientCount = value.snapshot.clients.count { !it.deleted }
            )
        ) { "В рабочей папке больше 15 клиентов. Для создания новых записей нужен действующий абонемент. Просмотр, редактирование, экспорт и резервные копии доступны." }
    }


    /** Проверяет, что рабочая папка открыта для хранилища target. */
    suspend fun requireFolder(target: ArchiveStore) = withContext(Dispatchers.IO) {
        // Finds the header through the device cache and passes its identity, or null when there is
        // no header, to requireOpen. Nothing happens when workingFolderAccess is null.
        val header = deviceCache.header(target)
        workingFolderAccess?.requireOpen(
            header?.let { WorkingFolderAccess.identity(target.read(it).use { stream -> stream.readBytes() }) }
        )
    }

    /** Без действующего абонемента не даёт превысить бесплатный лимит клиентов; в демо-режиме не проверяет. */
    fun requireClientCreation() {
        // Unlike the private overload, this one always checks the current live client count, even
        // when the caller is about to edit an existing client.
        if (mutableState.value.demo) return
        check(AccessPolicy.canCreateClient(hasSubscription(), mutableState.value.snapshot.clients.count { !it.deleted })) {
            "Бесплатно можно вести до 15 клиентов включительно. Для добавления следующего клиента нужен действующий абонемент."
        }
    }

    /**
     * Combines the vault fingerprint with the store identity, or its label when there is none, so
     * drafts belong to one vault in one folder. It throws when no vault is open.
     */
    private fun draftIdentity(): String {
        val store = requireNotNull(store)
        check(headerFingerprint.isNotBlank())
        return "$headerFingerprint:${store.cacheIdentity ?: store.label}"
    }

    /** Читает черновики редактора открытого хранилища; в демо-режиме список пуст. */
    suspend fun editorDrafts(): List<EditorDraft> = withContext(Dispatchers.IO) {
        // Closed and demo vaults return an empty list instead of failing.
        mutex.withLock {
            if (!mutableState.value.opened || mutableState.value.demo) emptyList()
            else editorDrafts.read(draftIdentity(), requireNotNull(key))
        }
    }

    /** Сохраняет черновик того же хранилища, которое сейчас открыто. */
    suspend fun saveEditorDraft(draft: EditorDraft, expectedVault: String): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Returns false instead of throwing when the vault changed or closed. expectedVault is
            // meant to be the value vaultFingerprint returned earlier.
            if (!mutableState.value.opened || mutableState.value.demo || headerFingerprint != expectedVault) false
            else editorDrafts.save(draftIdentity(), requireNotNull(key), draft).let { true }
        }
    }

    /** Удаляет черновик, если сейчас открыто ожидаемое хранилище. */
    suspend fun deleteEditorDraft(id: String, expectedVault: String) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // A mismatched fingerprint or a closed vault makes this a silent no-op.
                if (mutableState.value.opened && headerFingerprint == expectedVault) {
                    editorDrafts.delete(draftIdentity(), id)
                }
            }
        }
    }

    /** Создаёт новое хранилище или открывает существующее по паролю. */
    suspend fun open(target: ArchiveStore, password: CharArray, create: Boolean, demo: Boolean = false) {
        // Runs on the IO dispatcher; openVault takes the lock itself.
        withContext(Dispatchers.IO) {
            openVault(create = create, store = target, demo = demo, password = password)
        }
    }

    /**
     * When target is the active store, uses headerFile; otherwise asks the device cache for the
     * header. The result is the Base64 SHA-256 of the header bytes, and a missing header throws.
     */
    private fun fingerprint(target: ArchiveStore): String = target.read(
        requireNotNull(if (store === target) headerFile else deviceCache.header(target)) { "Файл ключа не найден" }
    ).use { input ->
        encode(MessageDigest.getInstance("SHA-256").digest(input.readBytes()))
    }

    /** Запоминает сессию открытого хранилища: расположение, режим, отпечаток заголовка и ключ. */
    suspend fun rememberSession(session: DeviceSession, location: String) {
        withContext(Dispatchers.IO) {
            // Requires an open vault. It hands the session the raw key together with the
            // fingerprint that resumeSession later passes back to restore.
            mutex.withLock { session.remember(location, mutableState.value.demo, fingerprint(requireNotNull(store)), requireNotNull(key)) }
        }
    }

    /** Возобновляет сохранённую сессию хранилища с трассировкой открытия. */
    suspend fun resume(target: ArchiveStore, session: DeviceSession, location: String, demo: Boolean) {
        withContext(Dispatchers.IO) {
            // The whole resume runs inside a VAULT_OPEN trace span, so the client and meeting
            // counts end up as metrics of that span.
            Diagnostics.trace(LogOperation.VAULT_OPEN) { span -> resumeSession(span, demo, target, session, location) }
        }
    }


    /**
     * Tries three sources in turn: the device cache when its marker is clean, the newest index
     * that decrypts, and a full scan of record files. Each source publishes an opened VaultState.
     */
    internal fun loadLocked(target: ArchiveStore, dataKey: ByteArray, demo: Boolean) {
        require(dataKey.size == 32)
        store = target
        key = dataKey
        // Cleared so that no file lists from a previously opened vault survive into this one.
        versions.clear()
        // Takes the header from the device cache first. The slow path below replaces it with the
        // one from a fresh listing.
        headerFile = requireNotNull(deviceCache.header(target))
        // store already points at target, so fingerprint reads headerFile directly.
        headerFingerprint = fingerprint(target)
        cacheDirty = false
        portableIndex = null
        markerFile = null
        // Reuse the device catalogue cache when its marker says it is clean.
        target.cacheIdentity?.let(deviceCache::pointers)
            ?.let { pointers ->
                runCatching {
                    // A wrong key, a wrong format tag or a read error all throw inside
                    // runCatching. Any failure falls through to the full listing instead of
                    // aborting the open.
                    val marker = readMarker(target, pointers.marker, dataKey)
                    // A dirty marker means a write began after the last cache save, so the cached
                    // catalogue may be stale.
                    require(!marker.getBoolean("dirty"))
                    // Passes the generation read from the marker; cacheSafelyLocked writes that
                    // same generation into both the cache and the clean marker.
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
                    // Reads the revision from the cached index name, so the next checkpoint
                    // numbers its index above it.
                    indexRevision = CatalogueCodec.revision(loaded.index.name)
                    loaded.catalogue.files.forEach { (id, records) ->
                        versions[id] = records.toMutableList()
                    }
                    // Publishes the cached snapshot with no warnings and returns without listing
                    // the folder.
                    mutableState.value = VaultState(
                        opened = true,
                        demo = demo,
                        folderLabel = target.label,
                        snapshot = loaded.catalogue.snapshot,
                    )
                    return
                }
            }
        // Slow path: the cache was missing, dirty or unreadable.
        reportProgress("Проверка рабочей папки")
        // A fresh listing, as opposed to the possibly cached list() used elsewhere.
        val listing = target.refresh()
        // The header must appear in the fresh listing; its absence throws and the open fails.
        headerFile = requireNotNull(listing.firstOrNull { it.name == "calnerio.vault" })
        // The marker may be absent; writeMarkerLocked creates it the first time the cache is
        // saved.
        markerFile = listing.firstOrNull { it.name == DeviceCatalogueCache.MARKER }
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
                        // Decoded index plaintext is zeroed whether decoding succeeded or threw.
                        plain.fill(0)
                    }
                }.getOrNull()?.let { candidate to it }
            }
        // Takes the maximum over all index names, including unreadable ones. With r5 unreadable
        // and r4 decoded, indexRevision becomes 5 and the next index is r6, so no file name is
        // reused.
        indexRevision = indexFiles.maxOfOrNull { CatalogueCodec.revision(it.name) } ?: 0L
        // Index path: take the record files and the snapshot from the decoded catalogue.
        if (decodedIndex != null) {
            val (source, catalogue) = decodedIndex
            catalogue.files.forEach { (id, records) -> versions[id] = records.toMutableList() }
            portableIndex = source
            mutableState.value = VaultState(
                opened = true,
                demo = demo,
                folderLabel = target.label,
                snapshot = catalogue.snapshot,
                warnings = catalogue.files.values.filter { it.size > 1 }.map { history ->
                    "Сохранены предыдущие версии: ${history.first().name}"
                },
            )
            // Refreshes the device cache from the index just loaded, so the next open can take the
            // fast path.
            cacheSafelyLocked()
            return
        }
        // No usable index: rebuild the catalogue from the record files, keeping the newest revision of each record.
        val clients = LinkedHashMap<String, Client>()
        // LinkedHashMap keeps records in the order their files were listed.
        val meetings = LinkedHashMap<String, Meeting>()
        val warnings = mutableListOf<String>()
        // Every record name that does not end in the client suffix is decoded as a meeting.
        val recordFiles = listing.filter { CatalogueCodec.isRecord(it.name) }
        recordFiles.forEachIndexed { index, file ->
            reportProgress("Создание каталога рабочей папки", index, recordFiles.size)
            try {
                val plaintext = target.read(file).use { input ->
                    VaultCrypto.decrypt(input.readBytes(), dataKey)
                }
                try {
                    // The file suffix, not the content, decides which decoder is used.
                    if (file.name.endsWith(".client.enc")) {
                        val next = RecordCodec.readClient(plaintext)
                        // Every readable revision is recorded in versions, not only the newest, so
                        // the next commit for that id deletes all of them.
                        versions.getOrPut(next.id) { mutableListOf() } += file
                        // Keeps the higher revision and, on a tie, the first one read. Files with
                        // r2 then r3 keep r3; files with r3 then r2 also keep r3.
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
                // An unreadable file never enters versions, so no commit ever deletes it.
                warnings += "Не удалось прочитать ${file.name}. Файл сохранён для восстановления."
            }
        }
        // Full records are published first so that the checkpoint below encodes complete content
        // into the new index.
        mutableState.value = VaultState(
            opened = true,
            demo = demo,
            folderLabel = target.label,
            snapshot = ArchiveSnapshot(clients.values.toList(), meetings.values.toList()),
            warnings = warnings,
        )
        // Forces a new index file even when a device cache exists, because portableIndex is still
        // null here.
        checkpointLocked(rebuildPortable = true)
        // After the checkpoint, state holds summaries like the other load paths; full content is
        // read back on demand by clientLocked and meetingLocked.
        mutableState.value = mutableState.value.copy(
            snapshot = ArchiveSnapshot(
                clients.values.map(CatalogueCodec::summarize),
                meetings.values.map(CatalogueCodec::summarize),
            ),
        )
    }

    /**
     * With a device cache and an existing index, only the cache is refreshed and the index file is
     * left alone. Otherwise a new index is written. Failures become a warning instead of an
     * exception.
     */
    private fun checkpointLocked(rebuildPortable: Boolean = false) {
        val target = requireNotNull(store)
        val dataKey = requireNotNull(key)
        if (!rebuildPortable && target.cacheIdentity != null && portableIndex != null) {
            cacheSafelyLocked()
            return
        }
        try {
            // The index encodes the current snapshot together with the file lists in versions.
            val plain = CatalogueCodec.encode(mutableState.value.snapshot, versions)
            try {
                // The name carries the next revision and 8 random characters, for example revision
                // 8 followed by the first 8 characters of a new id.
                val file = target.create("calnerio-index-r${++indexRevision}-${newId().take(8)}.enc") { output ->
                    output.write(VaultCrypto.encrypt(plain, dataKey))
                }
                // Read the new index back and make sure it round-trips before dropping the older ones.
                val checked = target.read(file).use { input ->
                    VaultCrypto.decrypt(input.readBytes(), dataKey)
                }
                // A mismatch throws into the catch below, which leaves portableIndex and all older
                // index files in place.
                check(MessageDigest.isEqual(plain, checked))
                portableIndex = file
                // Every other index is deleted through deleteStored, so pinned files wait for
                // their capture to be released.
                target.list()
                    .filter { CatalogueCodec.isIndex(it.name) && it.name != file.name }
                    .forEach { candidate ->
                        runCatching { deleteStored(target, candidate) }
                    }
                // Passes the bytes already encoded so that the cache does not encode again.
                // cacheSafelyLocked leaves passed bytes alone, and the finally below wipes them.
                cacheSafelyLocked(plain)
            } finally {
                plain.fill(0)
            }
        } catch (_: Exception) {
            // Only adds a warning. The next open finds an older index or rebuilds from record
            // files.
            mutableState.value = mutableState.value.copy(
                warnings = mutableState.value.warnings +
                    "Каталог не обновлён. При следующем открытии он будет восстановлен из файлов.",
            )
        }
    }

    /**
     * Throws when decryption fails or the format tag differs. The plaintext bytes are zeroed,
     * while the returned JSONObject keeps its own decoded copy.
     */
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
            require(marker.getString("format") == "CalneRioCacheState")
            return marker
        } finally {
            plain.fill(0)
        }
    }


    /**
     * Replaces an existing marker in place, or creates one when markerFile is null. The stored
     * bytes are then read back and compared with the plaintext.
     */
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
            // markerFile is updated to whatever replaceCacheMarker or create returns, so later
            // writes target the current file.
            markerFile = markerFile?.let { store.replaceCacheMarker(it) { output -> output.write(ciphertext) } }
                ?: store.create(DeviceCatalogueCache.MARKER) { output -> output.write(ciphertext) }
            // Read the marker back to confirm it was stored intact.
            store.read(requireNotNull(markerFile)).use {
                check(MessageDigest.isEqual(plaintext, VaultCrypto.decrypt(it.readBytes(), key)))
            }
        } finally {
            plaintext.fill(0)
        }
    }

    /**
     * Does nothing without a store or cacheIdentity, or when already dirty. It runs before each
     * commit and backup, so if a write is interrupted before the cache is saved, the next open
     * does not trust the cache.
     */
    private fun markDirtyLocked() {
        val current = store ?: return
        if (current.cacheIdentity == null || cacheDirty) return
        writeMarkerLocked(dirty = true, generation = newId())
        cacheDirty = true
    }

    /**
     * Order matters: ensure a marker exists, save the cache under a new generation, then write the
     * marker clean with that same generation. If the save fails, the marker stays dirty and the
     * next open scans the folder.
     */
    private fun cacheSafelyLocked(encodedCatalogue: ByteArray? = null) {
        val store = requireNotNull(this.store)
        val identity = store.cacheIdentity ?: return
        val index = portableIndex ?: return
        try {
            // A first cache save writes a dirty marker first, so pointers can name a real marker
            // file.
            if (markerFile == null) writeMarkerLocked(dirty = true, generation = newId())
            val generation = newId()
            // Encodes here only when the caller passed nothing; those bytes are wiped in the
            // finally below.
            val catalogue = encodedCatalogue ?: CatalogueCodec.encode(mutableState.value.snapshot, versions)
            try {
                deviceCache.save(
                    identity = identity,
                    fingerprint = headerFingerprint,
                    key = requireNotNull(key),
                    generation = generation,
                    catalogue = catalogue,
                    entries = store.list(),
                    index = index,
                    pointers = DeviceCatalogueCache.Pointers(requireNotNull(headerFile), requireNotNull(markerFile)),
                )
                // Written only after the cache save succeeded; this write is what makes the cache
                // usable on the next open.
                writeMarkerLocked(dirty = false, generation = generation)
                cacheDirty = false
            } finally {
                // Bytes passed in by checkpointLocked belong to that caller, which wipes them
                // itself.
                if (encodedCatalogue == null) catalogue.fill(0)
            }
        } catch (exception: Exception) {
            // cacheDirty is left as it was, so the next commit does not write the marker again.
            mutableState.value = mutableState.value.copy(
                warnings = mutableState.value.warnings + "Быстрый каталог не обновлён. Следующий вход выполнит проверку файлов."
            )
        }
    }

    /**
     * Reloads the open vault with its current key and demo flag.
     */
    suspend fun rebuildCatalogue() = withContext(Dispatchers.IO) {
        mutex.withLock {
            val target = requireNotNull(store)
            val dataKey = requireNotNull(key)
            // Leaves the marker dirty, so when the cached pointer names this marker, the cache
            // path in loadLocked fails its require and the catalogue is rebuilt from the listing.
            markDirtyLocked()
            loadLocked(target, dataKey, mutableState.value.demo)
        }
    }

    /**
     * Returns the cached full record when it is loaded. Otherwise it decrypts the newest stored
     * file and swaps it into state, so later calls are cheap.
     */
    private fun clientLocked(id: String): Client {
        val client = mutableState.value.snapshot.clients.firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("Клиент не найден")
        if (client.contentLoaded) return client
        // Picks the file by its parsed numeric revision; a name without one counts as 0.
        val file = requireNotNull(versions[id]?.maxByOrNull { it.name.recordRevision() })
        val bytes = requireNotNull(store).read(file).use { VaultCrypto.decrypt(it.readBytes(), requireNotNull(key)) }
        val loaded = try {
            RecordCodec.readClient(bytes)
        } finally {
            bytes.fill(0)
        }
        // A stored revision that differs from the catalogue means the file changed after the
        // catalogue was built, so nothing is replaced.
        if (loaded.id != id || loaded.revision != client.revision) {
            throw IllegalStateException("Карточка изменилась. Откройте папку заново.")
        }
        val current = mutableState.value
        val snapshot = current.snapshot
        // Replaces the summary in place, keeping the list order.
        mutableState.value = current.copy(snapshot = snapshot.copy(clients = snapshot.clients.map {
            if (it.id == id) loaded else it
        }))
        return loaded
    }

    /**
     * Same steps as clientLocked, for meetings.
     */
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
     * "x-r12.md.enc" gives 12 and "x-r12.client.enc" gives 12; anything else gives 0. The
     * comparison is numeric, so r10 beats r9, unlike a string sort.
     */
    private fun String.recordRevision(): Int =
        Regex("""-r(\d+)\.(?:client|md)\.enc$""").find(this)?.groupValues?.get(1)?.toIntOrNull() ?: 0


    /**
     * Public entry point; it takes the lock and may publish a newly loaded client into state.
     */
    suspend fun loadClient(id: String): Client = withContext(Dispatchers.IO) {
        mutex.withLock {
            clientLocked(id)
        }
    }

    /**
     * Public entry point for meetings, with the same locking as loadClient.
     */
    suspend fun loadMeeting(id: String): Meeting = withContext(Dispatchers.IO) {
        mutex.withLock {
            meetingLocked(id)
        }
    }


    /**
     * Loads every summary record and publishes the full snapshot. check throws if any stored
     * revision no longer matches the catalogue.
     */
    private fun hydrateLocked(): ArchiveSnapshot {
        val snapshot = mutableState.value.snapshot
        // Progress runs across both lists. With 3 clients and 5 meetings the total is 8, and
        // meeting progress starts at 3.
        val total = snapshot.clients.size + snapshot.meetings.size
        val clients = snapshot.clients.mapIndexed { index, client ->
            reportProgress("Подготовка клиентов", index, total)
            if (client.contentLoaded) {
                client
            } else {
                val bytes = hydrateLockedBytes(client.id)
                val hydrated = try {
                    RecordCodec.readClient(bytes)
                } finally {
                    bytes.fill(0)
                }
                check(hydrated.id == client.id && hydrated.revision == client.revision)
                hydrated
            }
        }
        val meetings = snapshot.meetings.mapIndexed { index, meeting ->
            reportProgress("Подготовка текстов", snapshot.clients.size + index, total)
            if (meeting.contentLoaded) {
                meeting
            } else {
                val bytes = hydrateLockedBytes(meeting.id)
                val hydrated = try {
                    RecordCodec.readMeeting(bytes)
                } finally {
                    bytes.fill(0)
                }
                check(hydrated.id == meeting.id && hydrated.revision == meeting.revision)
                hydrated
            }
        }
        val result = ArchiveSnapshot(clients, meetings)
        mutableState.value = mutableState.value.copy(snapshot = result)
        return result
    }

    // Reads and decrypts the newest stored version of a record.
    private fun hydrateLockedBytes(recordId: String): ByteArray {
        // Returns decrypted plaintext, which the caller must wipe; both callers in hydrateLocked
        // do so in a finally.
        val sourceStore = requireNotNull(store)
        val file = requireNotNull(versions[recordId]?.maxByOrNull { it.name.recordRevision() })
        val encryptedBytes = sourceStore.read(file).use { it.readBytes() }
        val currentKey = requireNotNull(key)
        return VaultCrypto.decrypt(encryptedBytes, currentKey)
    }

    /**
     * Public wrapper around hydrateLocked; afterwards every record in state is fully loaded.
     */
    suspend fun fullSnapshot(): ArchiveSnapshot = withContext(Dispatchers.IO) {
        mutex.withLock {
            hydrateLocked()
        }
    }

    /**
     * Builds the complete snapshot used by synchronization. Records whose stored
     * hash matches the baseline take their text from the baseline; the others are
     * read from the store. If any record has no stored hash, the whole archive is
     * hydrated and cached instead.
     */
    suspend fun syncSnapshot(baseline: List<RemoteRecord>): ArchiveSnapshot =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // Baseline keys have the form kind:id, for example client: followed by the id.
                val baselineByKey = baseline.associateBy { it.key }
                val current = mutableState.value.snapshot
                // Only meeting entries count toward hasPending; other entries without a hash go
                // through the per-record branch below.
                val hasPending = current.clients.any {
                    !it.contentLoaded && it.syncHash.isEmpty()
                } || current.meetings.any {
                    it.isMeeting &&
                        !it.contentLoaded &&
                        it.syncHash.isEmpty()
                }

                if (hasPending) {
                    // Without a hash the baseline cannot be matched, so read everything.
                    val hydrated = hydrateLocked()
                    // State now holds full records, so the device cache is refreshed from them.
                    cacheSafelyLocked()
                    hydrated
                } else {
                    // Copies built from the baseline are returned but not published to state; only
                    // clientLocked publishes what it loads.
                    val clients = current.clients.map { client ->
                        val remote = baselineByKey["client:${client.id}"]?.data
                        if (client.contentLoaded) {
                            client
                        } else if (remote != null && client.syncHash == SyncPayload.hash(remote)) {
                            client.copy(
                                description = remote.getString("description"),
                                contentLoaded = true,
                                syncHash = "",
                            )
                        } else {
                            clientLocked(client.id)
                        }
                    }
                    val meetings = current.meetings.map { meeting ->
                        val kind = if (meeting.isMeeting) "meeting" else "special"
                        val remote = baselineByKey["$kind:${meeting.id}"]?.data
                        // Entries not eligible for sync are returned as they are and may still be
                        // summaries.
                        if (!SyncPayload.syncEligible(meeting) ||
                            meeting.contentLoaded
                        ) {
                            meeting
                        } else if (remote != null && meeting.syncHash == SyncPayload.hash(remote)) {
                            if (meeting.isMeeting) {
                                meeting.copy(
                                    markdown = remote.getString("markdown"),
                                    contentLoaded = true,
                                    syncHash = "",
                                )
                            } else {
                                // readSpecial rebuilds the entry from the payload, and the local
                                // revision and modifiedAt are restored on top of it.
                                val base = SyncPayload.readSpecial(remote, meeting)
                                base.copy(
                                    revision = meeting.revision,
                                    modifiedAt = meeting.modifiedAt,
                                    contentLoaded = true,
                                    syncHash = "",
                                )
                            }
                        } else {
                            meetingLocked(meeting.id)
                        }
                    }
                    // The result is not written to state or storage.
                    ArchiveSnapshot(clients, meetings)
                }
            }
        }


    /**
     * Wipes and drops the key and resets the vault fields. backupPins, deferredDeletes,
     * hasSubscription and workingFolderAccess are left untouched.
     */
    suspend fun close() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                key?.fill(0); key = null; store = null; headerFile = null; markerFile = null; portableIndex = null
                headerFingerprint = ""; cacheDirty = false; versions.clear(); indexRevision = 0; mutableState.value = VaultState(); clearProgress()
            }
        }
    }

    /**
     * Public check used before destructive actions; the locked form serves callers that already
     * hold the lock.
     */
    suspend fun verifyPassword(password: CharArray) {
        withContext(Dispatchers.IO) { mutex.withLock { verifyPasswordLocked(password) } }
    }

    // Unwraps the stored key with the password and checks that it still matches the key of the open vault.
    private fun verifyPasswordLocked(password: CharArray) {
        // Rederives the key from the header on disk, so a header that changed after the vault was
        // opened fails here.
        try {
            val openedStore = requireNotNull(store) { "Рабочая папка не открыта" }
            val header = requireNotNull(headerFile) { "Файл ключа не найден" }
                .let { openedStore.read(it).use { input -> JSONObject(String(input.readBytes(), Charsets.UTF_8)) } }
            // Salt and iteration count come from the header, so they match whatever the header was
            // created with.
            val passwordKey = VaultCrypto.passwordKey(password, decode(header.getString("salt")), header.getInt("iterations"))
            val derivedKey = try {
                VaultCrypto.decrypt(decode(header.getString("wrappedKey")), passwordKey)
            } catch (error: Exception) {
                // Any decryption failure is reported as a wrong password, with the cause attached.
                throw IllegalArgumentException("Неверный пароль рабочей папки", error)
            } finally {
                passwordKey.fill(0)
            }
            // Both key buffers end up zeroed: the password key in the finally above and the
            // derived key in the finally here.
            try {
                // isEqual compares in time independent of where the bytes differ.
                require(MessageDigest.isEqual(derivedKey, requireNotNull(key))) { "Файл ключа изменился. Откройте рабочую папку заново." }
            } finally { derivedKey.fill(0) }
        } catch (error: Throwable) { throw error }
    }

    /**
     * Accepts only fully loaded clients, so a summary cannot overwrite stored content.
     */
    suspend fun saveClient(client: Client) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                if (!client.contentLoaded) throw IllegalArgumentException("Сначала загрузите карточку клиента")
                val snapshot = mutableState.value.snapshot
                require(client.name.isNotBlank()) { "Укажите имя или псевдоним клиента" }
                // Client numbers lie between 1 and 9999, so 0 is rejected for clients even though
                // meetings allow it.
                require(client.number in 1..9999) { "Код клиента должен быть от 1 до 9999" }
                // Uniqueness covers only live clients other than this one, so the number of a
                // deleted client can be reused.
                require(snapshot.clients.none { !it.deleted && it.id != client.id && it.number == client.number }) { "Код клиента уже занят" }
                val existing = snapshot.clients.firstOrNull { it.id == client.id }
                requireClientCreation(client)
                // The revision comes from the catalogue, so a new client gets revision 1 and an
                // edit of revision 4 gets 5.
                val updated = client.copy(revision = (existing?.revision ?: 0) + 1, modifiedAt = now())
                commit(updated.id, ArchiveNames.client(updated), RecordCodec.client(updated))
                // The updated client is moved to the end of the list.
                mutableState.value = mutableState.value.copy(snapshot = snapshot.copy(clients = snapshot.clients.filterNot { it.id == updated.id } + updated))
                // Archive names of meetings include the client number, so each live meeting is
                // loaded fully and saved again under its new name.
                if (existing != null && existing.number != updated.number) {
                    snapshot.meetings.filter { !it.deleted && it.clientId == updated.id }.forEach { saveMeetingLocked(meetingLocked(it.id)) }
                }
                // One checkpoint covers the client and all of its resaved meetings.
                checkpointLocked()
            }
        }
    }

    /**
     * saveMeetingLocked does the validation; the checkpoint follows under the same lock.
     */
    suspend fun saveMeeting(meeting: Meeting) {
        withContext(Dispatchers.IO) { mutex.withLock { saveMeetingLocked(meeting); checkpointLocked() } }
    }


    /**
     * With text null, the update is always applied. With text present, nothing is saved once the
     * observation is COMPLETE.
     */
    suspend fun updateObservation(
        id: String,
        text: String? = null,
        update: (Observation) -> Observation
    ) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val meeting = meetingLocked(id)
            check(!meeting.deleted) { "Наблюдение удалено" }
            val observation = requireNotNull(meeting.observation)
            // When text is null, the stored markdown is kept.
            if (text == null || observation.status != TranscriptionStatus.COMPLETE) {
                val updated = meeting.copy(
                    markdown = text ?: meeting.markdown,
                    observation = update(observation)
                )
                saveMeetingLocked(updated)
                checkpointLocked()
            }
        }
    }

    /**
     * Candidates are collected without the lock, and each one is then handled under its own lock
     * acquisition, so other writers can run in between.
     */
    suspend fun removeObsoleteMeetingFields() = withContext(Dispatchers.IO) {
        val snapshot = mutableState.value.snapshot
        val liveClientIds = snapshot.clients
            .filterNot { it.deleted }
            .map { it.id }
            .toSet()
        snapshot.meetings
            .filterNot { it.deleted }
            .filter { it.clientId in liveClientIds && (it.obsoleteFields || it.title.isNotBlank()) }
            .map { it.id }
            .forEach { id ->
                coroutineContext.ensureActive()
                // Each meeting is checked and saved under a separate lock, so cancelling between
                // meetings keeps what was already saved.
                mutex.withLock {
                    // The state may have changed since the candidates were collected, so check again under the lock.
                    val current = mutableState.value.snapshot.meetings.firstOrNull { it.id == id }
                    if (
                        current != null &&
                        !current.deleted &&
                        (current.obsoleteFields || current.title.isNotBlank()) &&
                        mutableState.value.snapshot.clients.any { !it.deleted && it.id == current.clientId }
                    ) {
                        // Also clears obsoleteFields; saveMeetingLocked would clear the title
                        // anyway.
                        saveMeetingLocked(meetingLocked(id).copy(title = "", obsoleteFields = false))
                        checkpointLocked()
                    }
                }
                // Yields between meetings so that other coroutines waiting on the lock or the
                // dispatcher can proceed.
                yield()
            }
    }

    /**
     * Merges the editor's text against the stored text, using baseText as the common ancestor.
     * Attachments added while the editor was open are kept.
     */
    suspend fun saveMeetingFromEditor(meeting: Meeting, baseText: String): Meeting =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // A null result means a new meeting, and the editor copy is saved as it is.
                val currentDurable = mutableState.value.snapshot.meetings.firstOrNull { it.id == meeting.id }
                val current = currentDurable?.let { durable -> meetingLocked(durable.id) }
                check(current == null || !current.deleted) { "Встреча удалена" }
                // Saving is blocked while a stored observation is still being analysed.
                check(current?.observation == null || current.observation.status == TranscriptionStatus.COMPLETE) {
                    "Дождитесь завершения анализа"
                }
                val mergedText = if (current == null) {
                    meeting.markdown
                } else {
                    // A three-way merge of base, editor and stored text, so edits made elsewhere
                    // since the editor opened are not lost.
                    MeetingText.mergeDraft(baseText, meeting.markdown, current.markdown)
                }
                val sourceObservation = current?.observation ?: meeting.observation
                // An external observation keeps the stored answer and takes only the editor's
                // question. A changed text marks the observation edited and keeps the first
                // original answer.
                val mergedObservation = when {
                    sourceObservation == null -> null
                    sourceObservation.external -> {
                        val editorQuestion = meeting.observation?.question ?: sourceObservation.question
                        sourceObservation.copy(question = editorQuestion)
                    }
                    // If the observation was already edited, the earliest originalAnswer is kept;
                    // otherwise the stored text becomes the original.
                    current != null && current.markdown != mergedText -> sourceObservation.copy(
                        originalAnswer = if (sourceObservation.edited) sourceObservation.originalAnswer else current.markdown,
                        edited = true
                    )
                    else -> sourceObservation
                }
                // Reflections, photos and supervision come from storage, so attachments added
                // concurrently are not dropped by the editor copy.
                val merged = meeting.copy(
                    title = "",
                    markdown = mergedText,
                    reflections = current?.reflections ?: emptyList(),
                    photos = current?.photos ?: meeting.photos,
                    observation = mergedObservation,
                    supervision = current?.supervision ?: meeting.supervision
                )
                saveMeetingLocked(merged)
                checkpointLocked()
                // Returns the saved record, which is already fully loaded, so meetingLocked
                // returns it without reading the file.
                meetingLocked(meeting.id)
            }
        }

    /**
     * The value that saveEditorDraft and deleteEditorDraft compare against.
     */
    suspend fun vaultFingerprint(): String = withContext(Dispatchers.IO) {
        mutex.withLock { fingerprint(requireNotNull(store)) }
    }

    /**
     * Also resets the versions entry from the listing, so a later writeIntegration deletes exactly
     * these files.
     */
    suspend fun readIntegration(): JSONObject? = withContext(Dispatchers.IO) { mutex.withLock {
        val st = requireNotNull(store)
        val files = st.list().filter { it.name.startsWith("calnerio-integration-r") && it.name.endsWith(".enc") }
        versions[KEY_INTEGRATION] = files.toMutableList()
        // Returns null from the whole call when no integration file exists.
        val f = files.maxByOrNull { integrationRevision(it.name) } ?: return@withContext null
        val plain = st.read(f).use { VaultCrypto.decrypt(it.readBytes(), requireNotNull(key)) }
        // The decrypted bytes are parsed into a new JSONObject.
        JSONObject(String(plain, Charsets.UTF_8))
    } }

    /**
     * Takes the digits between the prefix and the next dash, so "calnerio-integration-r12-x.enc"
     * gives 12. A name that won't parse counts as revision 0.
     */
    private fun integrationRevision(name: String): Int =
        name.substringAfter("calnerio-integration-r").substringBefore('-').toIntOrNull() ?: 0

    /**
     * With files at r3 and r7 present, the next is r8; after commit only the new file remains
     * tracked.
     */
    suspend fun writeIntegration(data: JSONObject) = withContext(Dispatchers.IO) { mutex.withLock {
        // Следующая ревизия идёт после старшей из имён файлов integration в vault.
        val files = requireNotNull(store).list().filter { it.name.startsWith("calnerio-integration-r") && it.name.endsWith(".enc") }
        // Lists the files again, so rev follows what is in the vault now and commit drops the older ones.
        versions[KEY_INTEGRATION] = files.toMutableList()
        val latest = files.maxOfOrNull { integrationRevision(it.name) }
        // The first file gets revision 1.
        val rev = latest?.plus(1) ?: 1
        val name = "calnerio-integration-r$rev-${newId().take(8)}.enc"
        commit(KEY_INTEGRATION, name, data.toString().toByteArray(Charsets.UTF_8))
        // Only the device cache is refreshed; the index file is not rewritten here.
        cacheSafelyLocked()
    } }

    /** Последний baseline синхронизации. */
    suspend fun readSyncBaseline(): JSONArray = withContext(Dispatchers.IO) { mutex.withLock {
        // Resets the baseline entry of versions from the current listing, like readIntegration.
        val st = requireNotNull(store)
        val files = st.list().filter { it.name.startsWith("calnerio-baseline-r") && it.name.endsWith(".enc") }
        versions[KEY_BASELINE] = files.toMutableList()
        // Returns an empty array when there is no baseline yet.
        val f = files.maxByOrNull { baselineRevision(it.name) } ?: return@withContext JSONArray()
        val plain = st.read(f).use { VaultCrypto.decrypt(it.readBytes(), requireNotNull(key)) }
        try {
            JSONArray(String(plain, Charsets.UTF_8))
        } finally {
            plain.fill(0)
        }
    } }

    /**
     * Same parsing as integrationRevision, with the baseline prefix.
     */
    private fun baselineRevision(name: String): Int =
        name.substringAfter("calnerio-baseline-r").substringBefore('-').toIntOrNull() ?: 0

    /**
     * Same revision scheme as writeIntegration: with r2 present, the next is r3.
     */
    suspend fun writeSyncBaseline(data: JSONArray) = withContext(Dispatchers.IO) { mutex.withLock {
        // Следующая ревизия идёт после старшей из имён файлов baseline в vault.
        val st = requireNotNull(store)
        val files = st.list().filter { it.name.startsWith("calnerio-baseline-r") && it.name.endsWith(".enc") }
        versions[KEY_BASELINE] = files.toMutableList()
        val latest = files.maxOfOrNull { baselineRevision(it.name) }
        val rev = latest?.plus(1) ?: 1
        val name = "calnerio-baseline-r$rev-${newId().take(8)}.enc"
        commit(KEY_BASELINE, name, data.toString().toByteArray(Charsets.UTF_8))
        cacheSafelyLocked()
    } }

    /**
     * Keys for non-record entries in versions; record ids use the same map.
     */
    companion object {
        /** Ключ в `versions` для файлов integration. */
        const val KEY_INTEGRATION = "integration"

        /** Ключ в `versions` для файлов sync-baseline. */
        const val KEY_BASELINE = "baseline"

    }

    /**
     * Public entry point; backupLocked runs without a prepared snapshot here, so every summary is
     * loaded from the store.
     */
    suspend fun backupBeforeSync() {
        withContext(Dispatchers.IO) {
            mutex.withLock { backupLocked() }
        }
    }

    // Writes an encrypted backup of the current vault, verifies it reads back
    // identically, and keeps only the three newest backup files.
    private fun backupLocked(prepared: ArchiveSnapshot? = null) {
        // The new backup file changes the folder, so the cache marker is set dirty before anything
        // is written.
        markDirtyLocked()
        val store = requireNotNull(store)
        val snapshot = mutableState.value.snapshot
        // Prepared records are reused only when their revision matches and they are fully loaded;
        // all others are read from the store.
        val preparedClients = prepared?.clients.orEmpty().associateBy { it.id }
        val preparedMeetings = prepared?.meetings.orEmpty().associateBy { it.id }
        val clients = snapshot.clients.map { client ->
            if (client.contentLoaded) {
                client
            } else {
                preparedClients[client.id]
                    ?.takeIf { it.revision == client.revision && it.contentLoaded }
                    ?: clientLocked(client.id)
            }
        }
        // Only meetings eligible for sync enter the backup.
        val meetings = snapshot.meetings
            .filter { SyncPayload.syncEligible(it) }
            .map { meeting ->
                when {
                    meeting.contentLoaded -> meeting
                    // Prepared copies are used only for meetings with no audio; meetings with
                    // audio are always read from the store.
                    meeting.audioCount == 0 ->
                        preparedMeetings[meeting.id]
                            ?.takeIf { it.revision == meeting.revision && it.contentLoaded }
                            ?: meetingLocked(meeting.id)
                    else -> meetingLocked(meeting.id)
                }
            }
        val backup = ArchiveSnapshot(clients, meetings)
        // Records are stored as Base64 of their RecordCodec encoding, the form restoreSyncBackup
        // decodes.
        val json = JSONObject()
            .put("format", "CalneRioSyncBackup")
            .put("createdAt", now())
            .put("specialEntries", true)
            .put(
                "clients",
                JSONArray(backup.clients.map { Base64.getEncoder().encodeToString(RecordCodec.client(it)) })
            )
            .put(
                "meetings",
                JSONArray(backup.meetings.map { Base64.getEncoder().encodeToString(RecordCodec.meeting(it)) })
            )
        // The UTC timestamp has fixed-width fields, so sorting names by string matches creation
        // order. The random suffix keeps names unique within one millisecond, e.g.
        // "calnerio-sync-backup-20240101-120000123-ab12cd34.enc".
        val name = "calnerio-sync-backup-" +
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS").withZone(ZoneOffset.UTC).format(Instant.now()) +
            "-" + newId().take(8) + ".enc"
        // UTF-8 JSON bytes, encrypted under the vault key.
        val plain = json.toString().toByteArray(Charsets.UTF_8)
        val encrypted = VaultCrypto.encrypt(plain, requireNotNull(key))
        // A mismatch throws here, before pruning, so older backups are never deleted after a
        // backup that fails to read back; the unreadable file itself is removed.
        val created = store.create(name) { it.write(encrypted) }
        // Read-back check before pruning.
        try {
            store.read(created).use { stream ->
                check(MessageDigest.isEqual(plain, VaultCrypto.decrypt(stream.readBytes(), requireNotNull(key))))
            }
        } catch (failure: Exception) {
            runCatching { deleteStored(store, created) }
            throw failure
        }
        plain.fill(0)
        // Names sort by creation time, so with five backups the two oldest are deleted. Deletes go
        // through deleteStored, so pinned ones are deferred.
        store.list()
            .filter { it.name.startsWith("calnerio-sync-backup-") && it.name.endsWith(".enc") }
            .sortedByDescending { it.name }
            .drop(3)
            .forEach { file ->
                runCatching { deleteStored(store, file) }
            }
    }

    /**
     * With expected set, aborts before writing anything if a touched record's revision changed
     * during sync. Clients are imported first, then meetings and specials, then meetings of
     * renumbered clients are rewritten.
     */
    suspend fun applyRemote(records: List<RemoteRecord>, backup: Boolean, expected: ArchiveSnapshot? = null) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // A record whose local revision moved away from the expected snapshot was edited during sync.
                if (expected != null) {
                    val current = mutableState.value.snapshot
                    for (record in records) {
                        // Each record must carry an id; JSONObject.getString throws when it is
                        // missing.
                        val id = record.data.getString("id")
                        val expectedRevision = if (record.kind == "client") {
                            expected.clients.firstOrNull { it.id == id }?.revision
                        } else {
                            expected.meetings.firstOrNull { it.id == id }?.revision
                        }
                        val currentRevision = if (record.kind == "client") {
                            current.clients.firstOrNull { it.id == id }?.revision
                        } else {
                            current.meetings.firstOrNull { it.id == id }?.revision
                        }
                        // Presence counts too: expected 4 against current 5 throws, and so does a
                        // record absent in one snapshot but present in the other.
                        if (expectedRevision != currentRevision) throw LocalChangesDuringSync()
                    }
                }
                // The backup reuses the expected snapshot's content when revisions match.
                if (backup) backupLocked(expected)
                val base = mutableState.value.snapshot
                val clients = base.clients.associateBy { it.id }.toMutableMap()
                val meetings = base.meetings.associateBy { it.id }.toMutableMap()
                // Client numbers must stay unique among live clients once the remote ones are applied.
                val numbers = base.clients.filterNot { it.deleted }.associate { it.number to it.id }.toMutableMap()
                // Incoming clients give up their current numbers first, so swaps work. Local A=1
                // and B=2 against remote A=2 and B=1 both pass.
                for (record in records.filter { it.kind == "client" }) {
                    numbers.entries.removeAll { it.value == record.data.getString("id") }
                }
                for (record in records.filter { it.kind == "client" && !it.data.getBoolean("deleted") }) {
                    val number = record.data.getInt("number")
                    val id = record.data.getString("id")
                    // A number may belong only to the same id; otherwise the import stops before
                    // any write.
                    require(numbers[number] == null || numbers[number] == id) {
                        "\u041a\u043e\u0434 \u043a\u043b\u0438\u0435\u043d\u0442\u0430 $number \u0437\u0430\u043d\u044f\u0442 \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u043e\u0439 \u043a\u0430\u0440\u0442\u043e\u0447\u043a\u043e\u0439. \u0418\u0437\u043c\u0435\u043d\u0438\u0442\u0435 \u0435\u0451 \u043a\u043e\u0434 \u043f\u0435\u0440\u0435\u0434 \u0438\u043c\u043f\u043e\u0440\u0442\u043e\u043c."
                    }
                    numbers[number] = id
                }
                // Counts saved clients and meetings together; it feeds the progress values.
                var saved = 0
                try {
                    for (record in records.filter { it.kind == "client" }) {
                        // Cancellation is checked between records; the finally below still
                        // publishes what was written.
                        ensureActive()
                        reportProgress("\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u043a\u043b\u0438\u0435\u043d\u0442\u043e\u0432", saved, records.size)
                        val data = record.data
                        val id = data.getString("id")
                        val previous = clients[id]
                        // The revision is the local one plus 1, and the remote revision is not
                        // used. createdAt is kept from the local record when one exists.
                        val client = Client(
                            id,
                            data.getInt("number"),
                            data.getString("name"),
                            data.getString("description"),
                            (previous?.revision ?: 0) + 1,
                            now(),
                            data.getBoolean("deleted"),
                            createdAt = previous?.createdAt ?: now(),
                        )
                        // Checked after construction, so an out-of-range number stops the import
                        // at this record.
                        require(client.number in 1..9999)
                        commit(id, ArchiveNames.client(client), RecordCodec.client(client))
                        clients[id] = client
                        saved++
                    }
                    for (record in records.filter { it.kind in listOf("meeting", "special") }) {
                        ensureActive()
                        reportProgress("\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u0432\u0441\u0442\u0440\u0435\u0447", saved, records.size)
                        val data = record.data
                        val id = data.getString("id")
                        // The previous version is fully loaded, so its reflections and photos
                        // carry over.
                        val previous = if (meetings[id] != null) meetingLocked(id) else null
                        val meeting = if (record.kind == "special") {
                            SyncPayload.readSpecial(data, previous)
                        } else {
                            // Remote meetings arrive with an empty title and SYNCED status.
                            Meeting(
                                id,
                                data.getString("clientId"),
                                data.getInt("number"),
                                data.getString("date"),
                                "",
                                data.getString("markdown"),
                                previous?.reflections ?: emptyList(),
                                (previous?.revision ?: 0) + 1,
                                now(),
                                SyncStatus.SYNCED,
                                data.getBoolean("deleted"),
                                photos = previous?.photos ?: emptyList(),
                            )
                        }
                        // Meeting numbers allow 0, which means a meeting without a number.
                        require(meeting.number in 0..9999)
                        // The client is looked up in the merged map, so a client imported above in
                        // this call counts.
                        val client = requireNotNull(clients[meeting.clientId]) {
                            "\u0421\u0430\u0439\u0442 \u0432\u0435\u0440\u043d\u0443\u043b \u0432\u0441\u0442\u0440\u0435\u0447\u0443 \u0431\u0435\u0437 \u043a\u043b\u0438\u0435\u043d\u0442\u0430"
                        }
                        // Committed with the archive name built from the client's current number.
                        commit(id, ArchiveNames.meeting(client, meeting), RecordCodec.meeting(meeting))
                        meetings[id] = meeting
                        saved++
                    }
                    // Meetings of clients whose number changed are rewritten so their archive names follow the new number.
                    val incoming = records.filter { it.kind in listOf("meeting", "special") }
                        .map { it.data.getString("id") }
                        .toSet()
                    // Clients whose number differs from the number before this import.
                    val renumbered = clients.values
                        .filter { client -> base.clients.any { it.id == client.id && it.number != client.number } }
                        .map { it.id }
                        .toSet()
                    // Meetings already imported in this call were named with the new number and
                    // are skipped.
                    for (meeting in meetings.values.filter { !it.deleted && it.clientId in renumbered && it.id !in incoming }) {
                        // Loaded through meetingLocked from the state published before this call,
                        // because the new map is not published yet.
                        val moved = meetingLocked(meeting.id).copy(revision = meeting.revision + 1, modifiedAt = now())
                        commit(
                            moved.id,
                            ArchiveNames.meeting(clients.getValue(moved.clientId), moved),
                            RecordCodec.meeting(moved),
                        )
                        meetings[moved.id] = moved
                    }
                } finally {
                    // Publish whatever was stored, even when the import stopped part-way.
                    mutableState.value = mutableState.value.copy(
                        snapshot = ArchiveSnapshot(clients.values.toList(), meetings.values.toList()),
                    )
                    // Reports the final count even when the loop stopped early.
                    reportProgress("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043a\u0430\u0442\u0430\u043b\u043e\u0433\u0430", saved, records.size)
                    // Runs in the finally as well, so the index reflects every file committed
                    // before a failure.
                    checkpointLocked()
                }
            }
        }
    }

    /**
     * Restores the newest backup by name. The current state is hydrated and backed up first, so
     * after a restore the newest backup holds the state from before it.
     */
    suspend fun restoreSyncBackup(): Unit =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val store = requireNotNull(this@VaultRepository.store)
                val backup =
                    store.list()
                        .filter { it.name.startsWith("calnerio-sync-backup-") && it.name.endsWith(".enc") }
                        .maxByOrNull { it.name }
                        ?: throw IllegalArgumentException("Локальной копии перед синхронизацией пока нет")
                val encrypted = store.read(backup).use { it.readBytes() }
                val key = requireNotNull(this@VaultRepository.key)
                val payload = JSONObject(String(VaultCrypto.decrypt(encrypted, key), Charsets.UTF_8))
                // A file with a different format tag stops the restore before anything is written.
                require(payload.getString("format") == "CalneRioSyncBackup")
                val clients = payload.getJSONArray("clients")
                // When the flag is missing it reads as false, and only regular meetings are in
                // scope.
                val specialEntries = payload.optBoolean("specialEntries")
                val meetings = payload.getJSONArray("meetings")
                val backupClients =
                    (0 until clients.length()).map {
                        RecordCodec.readClient(Base64.getDecoder().decode(clients.getString(it)))
                    }
                val backupMeetings =
                    (0 until meetings.length())
                        .map { RecordCodec.readMeeting(Base64.getDecoder().decode(meetings.getString(it))) }
                        .filter { restoredItemInScope(specialEntries, it) }
                // Records must be fully loaded before backupLocked and before their photos and
                // reflections are copied.
                val previous = hydrateLocked()
                backupLocked()
                // Clients missing from the backup are kept with empty name and description and
                // marked deleted.
                val restoredClients =
                    backupClients +
                        // Local records missing from the backup are kept as blanked deletions.
                        previous.clients
                            .filter { client -> backupClients.none { it.id == client.id } }
                            .map { it.copy(name = "", description = "", deleted = true) }
                // In-scope meetings missing from the backup become deletions with empty title and
                // markdown.
                val restoredMeetings =
                    backupMeetings + previous.meetings
                        .filter { meeting ->
                            restoredItemInScope(specialEntries, meeting) && backupMeetings.none { it.id == meeting.id }
                        }
                        .map { it.copy(title = "", markdown = "", deleted = true) }
                // Revisions continue from the local ones, so local 4 becomes 5 whatever the backup
                // held.
                val imported =
                    restoredClients.map { client ->
                        val current = previous.clients.firstOrNull { it.id == client.id }
                        client.copy(
                            revision = (current?.revision ?: 0) + 1,
                            modifiedAt = now(),
                        )
                    }
                // Photos and reflections come from the local record when one exists, because the
                // backup does not carry their files.
                val importedMeetings =
                    restoredMeetings.map { meeting ->
                        val current = previous.meetings.firstOrNull { it.id == meeting.id }
                        meeting.copy(
                            revision = (current?.revision ?: 0) + 1,
                            modifiedAt = now(),
                            photos = current?.photos ?: meeting.photos,
                            reflections = current?.reflections ?: meeting.reflections,
                        )
                    }
                // Clients are committed before meetings.
                imported.forEach { commit(it.id, ArchiveNames.client(it), RecordCodec.client(it)) }
                importedMeetings.forEach { meeting ->
                    val client = imported.first { it.id == meeting.clientId }
                    // Each meeting is named after its restored client.
                    commit(meeting.id, ArchiveNames.meeting(client, meeting), RecordCodec.meeting(meeting))
                }
                // Meetings outside the backup's scope stay as they are in the hydrated state.
                val current = mutableState.value
                    // Meetings outside the backup's scope are kept unchanged.
                    val preservedMeetings = previous.meetings.filterNot { restoredItemInScope(specialEntries, it) }
                mutableState.value =
                    current.copy(
                        snapshot =
                            ArchiveSnapshot(
                                imported,
                                importedMeetings + preservedMeetings,
                            ),
                    )
                // A single checkpoint after all commits.
                checkpointLocked()
            }
        }

    /**
     * Returns the reflection as changed by update. A missing reflection throws through
     * requireNotNull.
     */
    suspend fun updateReflection(
        meetingId: String,
        reflectionId: String,
        update: (Reflection) -> Reflection,
    ): Reflection =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val meeting = meetingLocked(meetingId)
                check(!meeting.deleted)
                val old = requireNotNull(meeting.reflections.firstOrNull { it.id == reflectionId })
                val updated = update(old)
                saveMeetingLocked(
                    meeting.copy(
                        reflections =
                            meeting.reflections.map {
                                // Only the matching reflection is replaced, and the list order is
                                // kept.
                                if (it.id == reflectionId) updated else it
                            },
                    ),
                )
                checkpointLocked()
                updated
            }
        }

    /**
     * Backups written with specialEntries cover every sync-eligible entry; older ones only regular
     * meetings.
     */
    private fun restoredItemInScope(
        specialEntries: Boolean,
        item: Meeting,
    ): Boolean = if (specialEntries) SyncPayload.syncEligible(item) else item.isMeeting


    /**
     * Completing twice does not append text twice: the second call skips the save, still
     * checkpoints, and may try the audio delete again.
     */
    suspend fun completeTranscription(meetingId: String, reflectionId: String, text: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = meetingLocked(meetingId)
            check(!current.deleted)
            val reflection = requireNotNull(current.reflections.firstOrNull { it.id == reflectionId })
            if (reflection.transcriptionStatus != TranscriptionStatus.COMPLETE) {
                // Empty text is accepted only when the audio is kept, so audio is never removed
                // for an empty transcription.
                require(reflection.keepAfterTranscription || text.isNotBlank()) { "Пустая расшифровка: аудио сохранено" }
                // The transcription is appended to the existing meeting text.
                val nextMarkdown = MeetingText.append(current.markdown, text)
                val updatedReflections = current.reflections.map {
                    // audioDeleted follows keepAfterTranscription, matching the delete below.
                    if (it.id == reflection.id) it.copy(
                        transcriptionStatus = TranscriptionStatus.COMPLETE,
                        audioDeleted = !it.keepAfterTranscription
                    ) else it
                }
                saveMeetingLocked(current.copy(markdown = nextMarkdown, reflections = updatedReflections))
            }
            checkpointLocked()
            // The files are deleted after the metadata is saved; a name no longer in the folder is
            // skipped.
            if (!reflection.keepAfterTranscription) deleteAttachments(listOf(reflection.fileName))
        }
    }

    /**
     * Returns the photo as changed by update.
     */
    suspend fun updatePhoto(meetingId: String, photoId: String, update: (Photo) -> Photo): Photo = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = meetingLocked(meetingId)
            check(!current.deleted)
            val photo = requireNotNull(current.photos.firstOrNull { it.id == photoId })
            val updated = update(photo)
            val photos = current.photos.map { if (it.id == photoId) updated else it }
            saveMeetingLocked(current.copy(photos = photos))
            checkpointLocked()
            updated
        }
    }

    /**
     * Repeated completion of the same photo skips the save, so the text is not appended twice.
     */
    suspend fun completePhotoOcr(meetingId: String, photoId: String, text: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = meetingLocked(meetingId)
            check(!current.deleted)
            val photo = requireNotNull(current.photos.firstOrNull { it.id == photoId })
            if (photo.ocrStatus != TranscriptionStatus.COMPLETE) {
                require(text.isNotBlank()) { "Пустой результат распознавания фото" }
                // The label uses the photo's 1-based position, so the second photo gets number 2,
                // and it links by photo id.
                val label = "[Фото ${current.photos.indexOf(photo) + 1}](calnerio-photo:${photo.id})"
                val markdown = MeetingText.append(current.markdown, "$label\n\n$text")
                val photos = current.photos.map {
                    if (it.id == photo.id) it.copy(ocrStatus = TranscriptionStatus.COMPLETE) else it
                }
                saveMeetingLocked(current.copy(markdown = markdown, photos = photos))
            }
            checkpointLocked()
        }
    }

    /**
     * Validates the entry, bumps its revision, commits a new file, and replaces the entry in
     * state. It requires a fully loaded meeting whose client is live.
     */
    private fun saveMeetingLocked(meeting: Meeting) {
        require(meeting.contentLoaded) { "Сначала загрузите полный текст встречи" }
        // Deleted entries skip the creation limit, so removal always works.
        if (!meeting.deleted) requireEntryCreation(meeting.id)
        val snapshot = mutableState.value.snapshot
        // Only a live client is accepted, so deleteClient must delete meetings before the client.
        val client = requireNotNull(snapshot.clients.firstOrNull { it.id == meeting.clientId && !it.deleted }) {
            "Клиент не найден"
        }
        require(meeting.number in 0..9999)
        require(!meeting.supervision || meeting.observation == null) { "Неверный тип записи" }
        // Non-meeting entries must use number 0.
        require(meeting.isMeeting || meeting.number == 0) { "Служебные записи не нумеруются как встречи" }
        // Throws DateTimeParseException when the date is not ISO yyyy-MM-dd.
        LocalDate.parse(meeting.date)
        // An unchanged id/client/number triple keeps its number even if another entry shares it
        val identity = snapshot.meetings.any {
            // Any existing record with the same id, client and number passes, even if another
            // entry now shares that number.
            it.id == meeting.id && it.clientId == meeting.clientId && it.number == meeting.number
        }
        // Otherwise the number must be 0 or unused by live meetings of this client. If #3 exists,
        // a new #3 is rejected.
        require(
            identity ||
                meeting.number == 0 ||
                snapshot.meetings.none { it.isMeeting && !it.deleted && it.id != meeting.id && it.clientId == meeting.clientId && it.number == meeting.number }
        ) {
            "Номер встречи уже занят. Для встреч без номера используйте 0"
        }
        val previous = snapshot.meetings.firstOrNull { it.id == meeting.id }
        // A new meeting gets revision 1.
        val revision = (previous?.revision ?: 0) + 1
        // The title is always cleared and the pending list is rebuilt from reflection statuses.
        val next = meeting.copy(
            title = "",
            revision = revision,
            modifiedAt = now(),
            pendingTranscriptionIds = meeting.reflections
                .filter {
                    // Only QUEUED and PROCESSING reflections stay in pendingTranscriptionIds; any other
                    // status drops out.
                    it.transcriptionStatus == TranscriptionStatus.QUEUED ||
                        it.transcriptionStatus == TranscriptionStatus.PROCESSING
                }
                .map { it.id },
        )
        // Named after the client's current number.
        commit(next.id, ArchiveNames.meeting(client, next), RecordCodec.meeting(next))
        // The saved meeting moves to the end of the list.
        mutableState.value = mutableState.value.copy(
            snapshot = snapshot.copy(meetings = snapshot.meetings.filterNot { it.id == next.id } + next)
        )
    }


    /**
     * Order: mark the cache dirty, write the new file, verify it, switch versions to it, then
     * delete the old files. A failed verify removes the new file and leaves versions unchanged.
     */
    private fun commit(
        versionsKey: String,
        fileName: String,
        payload: ByteArray,
    ) {
        val target = requireNotNull(store)
        val key = requireNotNull(key)
        // Runs before the folder changes, so a crash afterwards leaves a dirty marker.
        markDirtyLocked()
        val encrypted = VaultCrypto.encrypt(payload, key)
        val candidate = target.create(fileName) { it.write(encrypted) }
        // Read the written file back and make sure it decrypts to the same bytes.
        try {
            // The comparison runs in constant time; any mismatch throws and removes the candidate.
            val verified = target.read(candidate).use { VaultCrypto.decrypt(it.readBytes(), key) }
            check(MessageDigest.isEqual(payload, verified)) { "Проверка сохранённого файла не пройдена" }
            verified.fill(0)
        } catch (failure: Exception) {
            runCatching { deleteStored(target, candidate) }
            throw failure
        }
        // The list is copied before replacement, so deletes iterate over a stable list.
        val previous = versions[versionsKey].orEmpty().toList()
        // From here on, the new file is the only tracked revision.
        versions[versionsKey] = mutableListOf(candidate)
        previous.forEach { old ->
            runCatching { deleteStored(target, old) }
                .onFailure {
                    mutableState.value = mutableState.value.copy(
                        warnings = mutableState.value.warnings +
                            "Осталась предыдущая версия ${old.name}",
                    )
                    // Files that could not be deleted stay tracked, so the next commit retries
                    // them.
                    versions.getValue(versionsKey) += old
                }
        }
        // Callers pass freshly encoded bytes, which are wiped here; a payload array must not be
        // used again after commit.
        payload.fill(0)
    }

    /**
     * Encrypts the recording into the store, checks that it decrypts, then adds a reflection to
     * the meeting. The source file is not deleted here.
     */
    suspend fun attachRecording(
        meetingId: String,
        file: File,
        durationMs: Long,
        autoTranscribe: Boolean = false,
        clean: Boolean = true,
        mimeType: String = "audio/mp4",
        keepAudio: Boolean = true,
        speechProvider: String? = null,
        cleanerProvider: String? = null,
    ): Reflection = withContext(Dispatchers.IO) {
        mutex.withLock {
            val target = requireNotNull(store)
            val key = requireNotNull(key)
            val snapshot = mutableState.value.snapshot
            val meeting = meetingLocked(meetingId)
            check(!meeting.deleted)
            val client = requireNotNull(snapshot.clients.find { it.id == meeting.clientId })
            val reflectionId = newId()
            // The attempt is one above the highest reflection number, so reflections 1 and 3 give
            // 4.
            val attempt = (meeting.reflections.maxOfOrNull { it.number } ?: 0) + 1
            val fileName = ArchiveNames.audio(client, meeting, attempt, reflectionId)
            // The file is streamed into encryption without loading it whole.
            val stored = target.create(fileName) { out ->
                file.inputStream().use { VaultCrypto.encryptStream(it, out, key) }
            }
            try {
                // Decrypt the whole stored stream once to verify it is readable.
                target.read(stored).use { input ->
                    VaultCrypto.decryptStream(input, OutputDiscard, key)
                }
                val reflection = Reflection(
                    id = reflectionId,
                    number = attempt,
                    title = "Рефлексия $attempt",
                    durationMs = durationMs,
                    fileName = stored.name,
                    transcriptionStatus = if (autoTranscribe) TranscriptionStatus.QUEUED else TranscriptionStatus.NOT_REQUESTED,
                    transcriptionClean = if (autoTranscribe) clean else null,
                    mimeType = mimeType,
                    keepAfterTranscription = keepAudio,
                    speechProvider = if (autoTranscribe) speechProvider else null,
                    cleanerProvider = if (autoTranscribe) cleanerProvider else null,
                )
                // If the save fails, the catch removes the stored audio, so no orphan file
                // remains.
                saveMeetingLocked(meeting.copy(reflections = meeting.reflections + reflection))
                checkpointLocked()
                reflection
            } catch (error: Exception) {
                runCatching { deleteStored(target, stored) }
                throw error
            }
        }
    }

    // Output sink that drops everything written to it.
    private object OutputDiscard : OutputStream() {
        /**
         * Both write overloads ignore their input; the bulk one avoids byte-by-byte calls.
         */
        override fun write(value: Int) = Unit

        override fun write(buffer: ByteArray, offset: Int, length: Int) = Unit
    }

    // Decrypts the stored audio into a temporary playback file in the cache directory, under the repository lock.
    suspend fun audioForPlayback(reflection: Reflection): File = withContext(Dispatchers.IO) {
        // Fails early for audio removed after transcription.
        mutex.withLock {
            check(!reflection.audioDeleted) { "Аудио удалено после успешной расшифровки" }
            val activeStore = requireNotNull(store)
            val entry = activeStore.list().find { it.name == reflection.fileName }
                ?: throw IllegalStateException("Аудио отсутствует в этой папке. Возможно, перенесены только тексты")
            // The temporary file is left for the caller to delete; its extension comes from the
            // MIME type.
            val output = File.createTempFile("playback-", ".${AudioMedia.extension(reflection.mimeType)}", context.cacheDir)
            try {
                FileOutputStream(output).use { out ->
                    activeStore.read(entry).use { input ->
                        VaultCrypto.decryptStream(input, out, requireNotNull(key))
                    }
                }
            } catch (e: Exception) {
                // The partial plaintext file is deleted before the error is rethrown.
                output.delete()
                throw IllegalStateException("Аудиофайл повреждён или не удалось его открыть", e)
            }
            output
        }
    }


    /**
     * Copying, compaction and thumbnailing run before the lock is taken, so the lock is held only
     * while files are written.
     */
    suspend fun attachPhoto(meetingId: String, uri: Uri) = withContext(Dispatchers.IO) {
        val importFile = File.createTempFile("photo-import-", ".image", context.cacheDir)
        try {
            requireNotNull(context.contentResolver.openInputStream(uri)).use { input ->
                importFile.outputStream().use { output ->
                    var copied = 0L
                    // A 64 KiB buffer.
                    val buffer = ByteArray(1024 * 64)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // Checked before writing, so the temporary file never exceeds MAX_BYTES.
                        if (copied > PhotoMedia.MAX_BYTES) {
                            throw IllegalArgumentException("Одна фотография — не более 30 МБ")
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
            val encoded = PhotoMedia.compact(importFile)
            val preview = PhotoMedia.thumbnail(importFile)
            val mimeType = "image/jpeg"
            // Store, key and meeting are read under the lock, after the image work is done.
            mutex.withLock {
            val currentStore = requireNotNull(store)
            val currentKey = requireNotNull(key)
            val meeting = meetingLocked(meetingId)
            check(!meeting.deleted)
            val client = requireNotNull(
                mutableState.value.snapshot.clients.firstOrNull { it.id == meeting.clientId && !it.deleted }
            )
            val photoId = newId()
            // The base name is built from four-digit client and meeting numbers, the date and the
            // photo id.
            val baseName = "${client.number.fourDigits()}-${meeting.number.fourDigits()}-${meeting.date}-p$photoId"
            val created = mutableListOf<StoredFile>()
            try {
                // The full image and the thumbnail are separate encrypted files.
                created += currentStore.create("$baseName.photo.enc") { output ->
                    VaultCrypto.encrypt(encoded, currentKey).also { output.write(it) }
                }
                created += currentStore.create("$baseName.thumb.enc") { output ->
                    VaultCrypto.encrypt(preview, currentKey).also { output.write(it) }
                }
                // Проверяем, что записанные файлы читаются и расшифровываются.
                currentStore.read(created.first()).use {
                    // The full image is checked by streaming; the thumbnail, which is smaller, is
                    // decrypted whole.
                    VaultCrypto.decryptStream(it, OutputDiscard, currentKey)
                }
                currentStore.read(created.last()).use {
                    VaultCrypto.decrypt(it.readBytes(), currentKey)
                }
                val photo = Photo(photoId, created.first().name, created.last().name, mimeType)
                saveMeetingLocked(meeting.copy(photos = meeting.photos + photo))
                checkpointLocked()
            } catch (error: Exception) {
                // Removes every file created so far when a check or the save fails.
                created.forEach { runCatching { deleteStored(currentStore, it) } }
                throw error
            }
            }
        } finally {
            // The temporary import copy is deleted on every path.
            importFile.delete()
        }
    }

    /**
     * Returns decrypted bytes that the caller must wipe. It defaults to the thumbnail.
     */
    suspend fun photoBytes(photo: Photo, thumbnail: Boolean = true): ByteArray =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val currentStore = requireNotNull(store)
                val storedName = if (thumbnail) photo.thumbnailName else photo.fileName
                val file = currentStore.list().firstOrNull { it.name == storedName }
                    ?: error("Фотография отсутствует в рабочей папке")
                currentStore.read(file).use { VaultCrypto.decrypt(it.readBytes(), requireNotNull(key)) }
            }
        }

    /**
     * Creates the temporary file outside the lock; photoBytes takes the lock itself, so there is
     * no nested locking.
     */
    suspend fun photoForProcessing(photo: Photo): File = withContext(Dispatchers.IO) {
        val output = File.createTempFile("ocr-", ".jpg", context.cacheDir)
        try {
            val bytes = photoBytes(photo, thumbnail = false)
            try {
                output.writeBytes(bytes)
            } finally {
                // Wipe the decrypted bytes from memory once written.
                bytes.fill(0)
            }
            // The caller owns the returned file and must delete it.
            output
        } catch (error: Exception) {
            output.delete()
            throw error
        }
    }

    /**
     * Checks the password first, then saves the meeting without the photo and removes its two
     * files.
     */
    suspend fun deletePhoto(meetingId: String, photoId: String, password: CharArray) = withContext(Dispatchers.IO) {
        mutex.withLock {
            verifyPasswordLocked(password)
            val meeting = meetingLocked(meetingId)
            check(!meeting.deleted)
            val photo = requireNotNull(meeting.photos.firstOrNull { it.id == photoId })
            saveMeetingLocked(meeting.copy(photos = meeting.photos.filterNot { it.id == photoId }))
            deleteAttachments(listOf(photo.fileName, photo.thumbnailName))
            checkpointLocked()
        }
    }

    /**
     * The password is checked under the same lock as the delete.
     */
    suspend fun deleteMeeting(id: String, password: CharArray) = withContext(Dispatchers.IO) {
        mutex.withLock {
            verifyPasswordLocked(password)
            deleteMeetingLocked(id)
            checkpointLocked()
        }
    }

    // Marks the meeting deleted and clears its content, then removes its stored files.
    private fun deleteMeetingLocked(id: String) {
        // Keeps a tombstone: the text is cleared, observation fields are blanked but the object is
        // kept, and the attachment lists are emptied.
        val meeting = meetingLocked(id)
        saveMeetingLocked(
            meeting.copy(
                markdown = "",
                deleted = true,
                observation = meeting.observation?.copy(
                    question = "",
                    materials = "",
                    sources = emptyList(),
                    status = TranscriptionStatus.NOT_REQUESTED,
                    originalAnswer = "",
                    comment = "",
                ),
                reflections = emptyList(),
                photos = emptyList(),
            ),
        )
        // File names come from the copy loaded before the tombstone was saved.
        deleteAttachments(
            meeting.reflections.map { it.fileName } +
                meeting.photos.flatMap { listOf(it.fileName, it.thumbnailName) },
        )
    }

    /**
     * Names not present in the folder are skipped. A failed delete becomes a warning instead of an
     * exception.
     */
    private fun deleteAttachments(names: List<String>) {
        val archive = requireNotNull(store)
        val archived = archive.list().associateBy { it.name }
        names.forEach { name ->
            val file = archived[name] ?: return@forEach
            runCatching {
                deleteStored(archive, file)
            }.onFailure {
                mutableState.value = mutableState.value.copy(
                    warnings = mutableState.value.warnings + "Не удалось удалить аудиофайл $name",
                )
            }
        }
    }

    /**
     * The reflection is removed from the meeting before its audio file is deleted.
     */
    suspend fun deleteReflection(meetingId: String, reflectionId: String, password: CharArray) = withContext(Dispatchers.IO) {
        mutex.withLock {
            verifyPasswordLocked(password)
            val meeting = meetingLocked(meetingId)
            check(!meeting.deleted)
            val reflection = requireNotNull(meeting.reflections.firstOrNull { it.id == reflectionId })
            saveMeetingLocked(meeting.copy(reflections = meeting.reflections.filterNot { it.id == reflectionId }))
            deleteAttachments(listOf(reflection.fileName))
            checkpointLocked()
        }
    }

    /**
     * Deletes all of the client's meetings while the client is still live, because
     * saveMeetingLocked rejects entries whose client is deleted.
     */
    suspend fun deleteClient(id: String, password: CharArray) = withContext(Dispatchers.IO) {
        mutex.withLock {
            verifyPasswordLocked(password)
            val client = clientLocked(id)
            check(!client.deleted)
            mutableState.value.snapshot.clientMeetings(id).forEach { meeting ->
                deleteMeetingLocked(meeting.id)
            }
            // The client stays as a deleted record with its name and description cleared.
            val deleted = client.copy(
                name = "",
                description = "",
                revision = client.revision + 1,
                modifiedAt = now(),
                deleted = true,
            )
            // The tombstone is committed under the client id, replacing its previous files.
            commit(id, ArchiveNames.client(deleted), RecordCodec.client(deleted))
            val snapshot = mutableState.value.snapshot
            mutableState.value = mutableState.value.copy(
                snapshot = snapshot.copy(clients = snapshot.clients.filterNot { it.id == id } + deleted)
            )
            // One checkpoint covers the client and all of its meetings.
            checkpointLocked()
        }
    }

    /**
     * Runs only while there are no clients. Each save takes the lock on its own, and the titles
     * passed are cleared by saveMeetingLocked.
     */
    suspend fun seedDemo() {
        if (state.value.snapshot.clients.isNotEmpty()) return
        val anna = Client(
            number = 1,
            name = "Анна · пример",
            description = "Учебная карточка. Здесь можно вести контекст работы, договорённости и собственные наблюдения.",
        )
        val mikhail = Client(
            number = 2,
            name = "Михаил · пример",
            description = "Все данные в этой папке вымышлены.",
        )
        saveClient(anna)
        saveClient(mikhail)
        saveMeeting(
            Meeting(
                clientId = anna.id,
                number = 1,
                title = "Первая встреча",
                markdown = "## Что обсуждали\n\nЗнакомство, ожидания и цели работы.\n\n## Мои наблюдения\n\nОставить пространство для собственных формулировок клиента.\n\n## Следующий шаг\n\nВернуться к теме ресурсов на следующей встрече.",
            )
        )
        saveMeeting(
            Meeting(
                clientId = anna.id,
                number = 2,
                title = "Ресурсы и опоры",
                date = LocalDate.now().minusDays(1).toString(),
                markdown = "Заметка после встречи.\n\nК этой записи можно добавить несколько аудиорефлексий, каждая до 15 минут.",
            )
        )
        // Number 0 skips the meeting-number uniqueness check.
        saveMeeting(
            Meeting(
                clientId = mikhail.id,
                number = 0,
                title = "Наблюдение без номера",
                markdown = "Встречи без номера располагаются по дате.",
            )
        )
    }

    /**
     * Base64 is used for header fields and fingerprints.
     */
    private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    private fun decode(value: String): ByteArray = Base64.getDecoder().decode(value)

    /**
     * The files are pinned by captureEncrypted until releaseCapture; header holds the raw key
     * header bytes.
     */
    data class EncryptedCapture(
        val source: ArchiveStore,
        val files: List<StoredFile>,
        val header: ByteArray,
    )

    private suspend fun openVault(create: Boolean, store: ArchiveStore, demo: Boolean, password: CharArray): Unit = Diagnostics.trace(
        if (create) LogOperation.VAULT_CREATE else LogOperation.VAULT_OPEN,
    ) { span ->
        mutex.withLock {
            // A second open without close is rejected.
            check(!mutableState.value.opened) { "Сначала закройте текущую рабочую папку" }
            val existingHeader = deviceCache.header(store)
            // A new vault passes null as its identity.
            if (!demo) workingFolderAccess?.requireOpen(existingHeader?.let { store.read(it).use { stream -> WorkingFolderAccess.identity(stream.readBytes()) } })
            // Without a header, creates a new vault; with one, unwraps its key. With a header
            // present, create is ignored.
            val key = if (existingHeader == null) {
                val files = store.list()
                require(create) { "В папке не найдены записи CalneRio" }
                // Refuses a folder that holds encrypted files but no header.
                require(files.none { it.name.endsWith(".enc") }) { "В папке есть файлы без ключа шифрования. Выберите другую папку" }
                // The minimum length is 8 characters.
                require(password.size >= 8) { "Пароль должен содержать не менее 8 символов" }
                val salt = VaultCrypto.randomBytes(16)
                val kek = VaultCrypto.passwordKey(password, salt, VaultCrypto.ITERATIONS)
                // A 32-byte master key, the size loadLocked requires.
                val masterKey = VaultCrypto.randomBytes(32)
                try {
                    val header = JSONObject()
                        .put("format", "CalneRioVault").put("version", 1).put("iterations", VaultCrypto.ITERATIONS)
                        .put("salt", encode(salt)).put("wrappedKey", encode(VaultCrypto.encrypt(masterKey, kek)))
                    // The header JSON is written with an indent of 2.
                    headerFile = store.create("calnerio.vault") { it.write(header.toString(2).toByteArray()) }
                } finally { kek.fill(0) }
                masterKey
            } else {
                headerFile = existingHeader
                val header = store.read(existingHeader).use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) }
                // Only version 1 headers are accepted.
                require(header.getString("format") == "CalneRioVault" && header.getInt("version") == 1) { "Неизвестный формат рабочей папки" }
                val salt = decode(header.getString("salt"))
                val kek = VaultCrypto.passwordKey(password, salt, header.getInt("iterations"))
                try {
                    try {
                        VaultCrypto.decrypt(decode(header.getString("wrappedKey")), kek)
                    } catch (error: Exception) {
                        // A decryption failure is reported as a wrong password or a damaged
                        // header.
                        throw IllegalArgumentException("Неверный пароль или повреждён файл ключа", error)
                    }
                } finally { kek.fill(0) }
            }
            // Loads the catalogue and sets the store, key and fingerprint.
            loadLocked(store, key, demo)
            // Remembered after loading, once the fingerprint is known.
            if (!demo) workingFolderAccess?.remember(headerFingerprint, store.cacheIdentity)
            span.metric(LogMetric.CLIENTS, mutableState.value.snapshot.clients.size.toLong())
            span.metric(LogMetric.MEETINGS, mutableState.value.snapshot.meetings.size.toLong())
        }
    }

    private suspend fun resumeSession(
        span: DiagnosticSpan,
        demo: Boolean,
        store: ArchiveStore,
        session: DeviceSession,
        location: String,
    ) {
        mutex.withLock {
            check(!mutableState.value.opened)
            // No store is open yet, so fingerprint looks up the header through the device cache.
            if (!demo) workingFolderAccess?.requireOpen(fingerprint(store))
            // The key is restored for this location and header fingerprint.
            val key = session.restore(location, demo, fingerprint(store))
            try {
                loadLocked(store, key, demo)
                span.metric(LogMetric.CLIENTS, mutableState.value.snapshot.clients.size.toLong())
                span.metric(LogMetric.MEETINGS, mutableState.value.snapshot.meetings.size.toLong())
            } catch (error: Exception) {
                // The key is wiped only on failure; after a successful load the repository holds
                // it.
                key.fill(0)
                throw error
            }
            if (!demo) workingFolderAccess?.remember(headerFingerprint, store.cacheIdentity)
        }
    }
}
