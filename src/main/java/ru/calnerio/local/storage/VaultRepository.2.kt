package ru.calnerio.local.storage

import android.content.Context
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.domain.AccessPolicy

class VaultRepository(context: Context) {
    private val deviceCache = DeviceCatalogueCache(context)
    private var workingFolderAccess = WorkingFolderAccess(context)
    private val mutableState = MutableStateFlow(
        VaultState(safeMode = deviceCache.safeMode(), workingFolderStatus = workingFolderAccess.init())
    )
    private val mutex = Mutex()
    private var store: ArchiveStore? = null
    private var headerFingerprint: String = ""
    private var key: ByteArray? = null
    private var headerFile: StoredFile? = null
    private val editorDrafts = EditorDraftStore(context)
    /**
     * Until replaced, every user counts as having no subscription.
     */
    private var hasSubscription: () -> Boolean = { false }

    /** Проверяет, что рабочая папка открыта для хранилища target. */
    suspend fun requireFolder(target: ArchiveStore) = withContext(Dispatchers.IO) {
        val header = deviceCache.header(target)
        // Without a cached header, requireOpen receives a null identity. With no folder access,
        // nothing is checked.
        getWorkingFolderAccess()?.requireOpen(
            header?.let { WorkingFolderAccess.identity(target.read(it).use { stream -> stream.readBytes() }) }
        )
    }

    /** Без действующего абонемента не даёт превысить бесплатный лимит клиентов; в демо-режиме не проверяет. */
    fun requireClientCreation() {
        if (mutableState.value.demo) return
        // Deleted clients do not count towards the free limit.
        check(AccessPolicy.canCreateClient(hasSubscription(), mutableState.value.snapshot.clients.count { !it.deleted })) {
            "Бесплатно можно вести до 15 клиентов включительно. Для добавления следующего клиента нужен действующий абонемент."
        }
    }

    private fun draftIdentity(): String {
        val store = requireNotNull(store)
        // Throws IllegalStateException while no fingerprint has been recorded.
        check(headerFingerprint.isNotBlank())
        // Drafts are keyed by header fingerprint plus cacheIdentity, falling back to label when
        // cacheIdentity is null.
        return "$headerFingerprint:${store.cacheIdentity ?: store.label}"
    }

    /** Читает черновики редактора открытого хранилища; в демо-режиме список пуст. */
    suspend fun editorDrafts(): List<EditorDraft> = withContext(Dispatchers.IO) {
        // The lock keeps the open flag, key and fingerprint read here from the same session.
        mutex.withLock {
            if (!mutableState.value.opened || mutableState.value.demo) emptyList()
            else editorDrafts.read(draftIdentity(), requireNotNull(key))
        }
    }

    /** Сохраняет черновик того же хранилища, которое сейчас открыто. */
    suspend fun saveEditorDraft(draft: EditorDraft, expectedVault: String): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Returns false without writing when nothing is open, in demo mode, or when another
            // vault was opened since the editor started, so a draft never lands in the wrong
            // vault.
            if (!mutableState.value.opened || mutableState.value.demo || headerFingerprint != expectedVault) false
            else editorDrafts.save(draftIdentity(), requireNotNull(key), draft).let { true }
        }
    }

    /** Удаляет черновик, если сейчас открыто ожидаемое хранилище. */
    suspend fun deleteEditorDraft(id: String, expectedVault: String) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                if (mutableState.value.opened && headerFingerprint == expectedVault) {
                    editorDrafts.delete(draftIdentity(), id)
                }
            }
        }
    }

    /** Создаёт новое хранилище или открывает существующее по паролю. */
    suspend fun open(target: ArchiveStore, password: CharArray, create: Boolean, demo: Boolean = false) {
        withContext(Dispatchers.IO) {
            openVault(create = create, vault = this@VaultRepository, target = target, demo = demo, password = password)
        }
    }

    /**
     * The open store's header is taken from memory; any other store's comes from the device cache.
     * With neither, this throws "Файл ключа не найден".
     */
    private fun fingerprint(target: ArchiveStore): String = target.read(
        requireNotNull(if (store === target) headerFile else deviceCache.header(target)) { "Файл ключа не найден" }
    ).use { input ->
        encode(MessageDigest.getInstance("SHA-256").digest(input.readBytes()))
    }

    /** Запоминает сессию открытого хранилища: расположение, режим, отпечаток заголовка и ключ. */
    suspend fun rememberSession(session: DeviceSession, location: String) {
        withContext(Dispatchers.IO) {
            // Throws if no store or key is held. The lock keeps store, key and demo flag
            // consistent.
            mutex.withLock { session.remember(location, mutableState.value.demo, fingerprint(requireNotNull(store)), requireNotNull(key)) }
        }
    }

    /** Возобновляет сохранённую сессию хранилища с трассировкой открытия. */
    suspend fun resume(target: ArchiveStore, session: DeviceSession, location: String, demo: Boolean) {
        withContext(Dispatchers.IO) {
            Diagnostics.trace(LogOperation.VAULT_OPEN) { resumeVault(this@VaultRepository, demo, target, session, location) }
        }
    }

}
