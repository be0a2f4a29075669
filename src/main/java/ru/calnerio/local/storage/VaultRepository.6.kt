package ru.calnerio.local.storage

import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.calnerio.local.domain.ArchiveNames
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.now

/**
 * All public operations switch to Dispatchers.IO and hold the one mutex, so vault fields are read
 * and changed by one caller at a time.
 */
class VaultRepository {
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(VaultState())
    private val versions = mutableMapOf<String, MutableList<StoredFile>>()
    private var key: ByteArray? = null
    private var headerFile: StoredFile? = null
    private var markerFile: StoredFile? = null
    private var portableIndex: StoredFile? = null
    private var headerFingerprint = ""
    private var indexRevision = 0L
    private var cacheDirty = false
    private var store: ArchiveStore? = null

    suspend fun close() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // The key bytes are zeroed before the reference is dropped, so the old key does
                // not linger in memory.
                key?.fill(0); key = null; store = null; headerFile = null; markerFile = null; portableIndex = null
                headerFingerprint = ""; cacheDirty = false; versions.clear(); indexRevision = 0; mutableState.value = VaultState(); clearProgress()
            }
        }
    }

    suspend fun verifyPassword(password: CharArray) {
        withContext(Dispatchers.IO) { mutex.withLock { verifyPasswordLocked(password) } }
    }

    // Unwraps the stored key with the password and checks that it still matches the key of the open vault.
    private fun verifyPasswordLocked(password: CharArray) {
        try {
            val openedStore = requireNotNull(store) { "Рабочая папка не открыта" }
            val key = requireNotNull(headerFile) { "Файл ключа не найден" }
                .let { openedStore.read(it).use { input -> JSONObject(String(input.readBytes(), Charsets.UTF_8)) } }
            val passwordKey = VaultCrypto.passwordKey(password, decode(key.getString("salt")), key.getInt("iterations"))
            val derivedKey = try {
                VaultCrypto.decrypt(decode(key.getString("wrappedKey")), passwordKey)
            } catch (error: Exception) {
                // Any decrypt failure, including a corrupted key file, is reported as a wrong
                // password.
                throw IllegalArgumentException("Неверный пароль рабочей папки", error)
            } finally {
                // Zeroed in finally, so the password-derived key is wiped whether unwrapping
                // succeeds or fails.
                passwordKey.fill(0)
            }
            try {
                // The local key shadows the field, hence this.key; isEqual compares in time
                // independent of where the bytes differ.
                require(MessageDigest.isEqual(derivedKey, requireNotNull(this.key))) { "Файл ключа изменился. Откройте рабочую папку заново." }
            } finally { derivedKey.fill(0) }
        } catch (error: Throwable) { throw rethrow(error) }
    }

    suspend fun saveClient(client: Client) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                if (!client.contentLoaded) throw IllegalArgumentException("Сначала загрузите карточку клиента")
                val snapshot = mutableState.value.snapshot
                require(client.name.isNotBlank()) { "Укажите имя или псевдоним клиента" }
                require(client.number in 1..9999) { "Код клиента должен быть от 1 до 9999" }
                // Deleted clients release their code, and the client being saved is skipped by id,
                // so keeping its own code is allowed.
                require(snapshot.clients.none { !it.deleted && it.id != client.id && it.number == client.number }) { "Код клиента уже занят" }
                val existing = snapshot.clients.firstOrNull { it.id == client.id }
                requireClientCreation(client)
                // A new client starts at revision 1; an existing one goes from its stored revision
                // N to N+1.
                val updated = client.copy(revision = (existing?.revision ?: 0) + 1, updatedAt = now())
                commit(updated.id, ArchiveNames.client(updated), RecordCodec.client(updated))
                mutableState.value = mutableState.value.copy(snapshot = snapshot.copy(clients = snapshot.clients.filterNot { it.id == updated.id } + updated))
                // After a code change, the client's live meetings are saved again so their records
                // follow the new code.
                if (existing != null && existing.number != updated.number) {
                    snapshot.meetings.filter { !it.deleted && it.clientId == updated.id }.forEach { saveMeetingLocked(meetingLocked(it.id)) }
                }
                // A single checkpoint covers the client write and any meeting rewrites.
                checkpointLocked()
            }
        }
    }

    suspend fun saveMeeting(meeting: Meeting) {
        withContext(Dispatchers.IO) { mutex.withLock { saveMeetingLocked(meeting); checkpointLocked() } }
    }

}
