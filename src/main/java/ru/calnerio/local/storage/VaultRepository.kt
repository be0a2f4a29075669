package ru.calnerio.local.storage

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.calnerio.local.domain.AccessPolicy
import ru.calnerio.local.domain.Client

class VaultRepository(private val context: Context) {
    private val mutableState = MutableStateFlow(VaultState())
    val state: StateFlow<VaultState> = mutableState.asStateFlow()
    private val mutableProgress = MutableStateFlow<WorkProgress?>(null)
    val progress: StateFlow<WorkProgress?> = mutableProgress.asStateFlow()
    private val mutex = Mutex()

    private var markerFile: StoredFile? = null
    private var headerFile: StoredFile? = null
    private var portableIndex: StoredFile? = null
    private var store: ArchiveStore? = null
    var workingFolderAccess: WorkingFolderAccess? = null
    private var key: ByteArray? = null
    private var indexRevision = 0L
    private val versions = mutableMapOf<String, MutableList<StoredFile>>()
    private val deviceCache = DeviceCatalogueCache(context)
    private var cacheDirty = false
    private var headerFingerprint = ""

    // Число активных захватов резервной копии по локатору файла; удаление
    // закреплённого файла откладывается до releaseCapture.
    private val backupPins = mutableMapOf<String, Int>()
    private val deferredDeletes = mutableMapOf<String, Pair<ArchiveStore, StoredFile>>()

    fun reportProgress(label: String, completed: Int = 0, total: Int = 0) {
        mutableProgress.value = WorkProgress(label, completed, total)
    }

    fun clearProgress() { mutableProgress.value = null }

    private fun deleteStored(target: ArchiveStore, file: StoredFile) {
        // While any capture pins this locator, the delete is queued instead. A later queued delete
        // for the same locator replaces the earlier one.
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
        mutex.withLock {
            check(mutableState.value.opened && !mutableState.value.demo)
            // Callers get a copy, so wiping it leaves the in-memory key intact.
            requireNotNull(key).copyOf()
        }
    }

    /**
     * Захватывает зашифрованные записи ([CatalogueCodec.isRecord] / `.m4a.enc` /
     * `.photo.enc` / `.thumb.enc`) и байты `calnerio.vault` под локером и закрепляет
     * захваченные записи до [releaseCapture].
     */
    suspend fun captureEncrypted(target: ArchiveStore): EncryptedCapture = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Если активный store смонтирован на ту же папку, читать через него.
            val active = store
            @Suppress("NAME_SHADOWING")
            val target = active?.takeIf { it.cacheIdentity != null && it.cacheIdentity == target.cacheIdentity } ?: target
            val files = target.list()
            val header = files.firstOrNull { it.name == "calnerio.vault" }
                ?: throw IllegalArgumentException("Не найден ключ рабочей папки")
            val records = files.filter {
                CatalogueCodec.isRecord(it.name) ||
                    it.name.endsWith(".m4a.enc") ||
                    it.name.endsWith(".photo.enc") ||
                    it.name.endsWith(".thumb.enc")
            }
            val headerBytes = target.read(header).use { it.readBytes() }
            // Закрепить каждый захваченный локатор, чтобы его удаление было отложено.
            records.forEach { f -> backupPins[f.locator] = (backupPins[f.locator] ?: 0) + 1 }
            EncryptedCapture(target, records, headerBytes)
        }
    }

    suspend fun releaseCapture(capture: EncryptedCapture): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            capture.files.forEach { f ->
                val n = (backupPins[f.locator] ?: 1) - 1
                if (n > 0) backupPins[f.locator] = n else {
                    backupPins.remove(f.locator)
                    // The delete runs only once the last pin is gone, and a failed delete is
                    // ignored so the other locators are still released.
                    deferredDeletes.remove(f.locator)?.let { (t, vf) -> runCatching { t.delete(vf) } }
                }
            }
        }
    }

    val directoryQueries: Int
        get() = (store as? FolderArchiveStore)?.directoryQueries ?: 0

    private fun requireClientCreation(client: Client) {
        val data = mutableState.value.snapshot
        // Demo mode, a deleted client and re-saving an already active client all skip the limit.
        // Only adding a new active client is checked.
        if (mutableState.value.demo || client.deleted || data.clients.any { it.id == client.id && !it.deleted }) return
        check(
            AccessPolicy.canCreateClient(
                hasSubscription = hasSubscription(),
                activeClientCount = data.clients.count { !it.deleted }
            )
        ) { "Бесплатно можно вести до 15 клиентов включительно. Для добавления следующего клиента нужен действующий абонемент." }
    }

    fun requireEntryCreation(id: String? = null) {
        val value = mutableState.value
        // A null id is always checked. Saving a meeting that already exists and is not deleted
        // skips the check.
        if (value.demo || id != null && value.snapshot.meetings.any { it.id == id && !it.deleted }) return
        check(
            AccessPolicy.canCreateEntry(
                hasSubscription = hasSubscription(),
                activeClientCount = value.snapshot.clients.count { !it.deleted }
            )
        ) { "В рабочей папке больше 15 клиентов. Для создания новых записей нужен действующий абонемент. Просмотр, редактирование, экспорт и резервные копии доступны." }
    }

}
