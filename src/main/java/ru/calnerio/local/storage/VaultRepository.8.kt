package ru.calnerio.local.storage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import ru.calnerio.local.domain.newId

class VaultRepository {
    private val mutex = Mutex()
    private var key: ByteArray? = null
    private var store: ArchiveStore? = null

    /**
     * Файлы ревизий каждого вида данных, найденные в vault при последнем просмотре.
     */
    private val versions = mutableMapOf<String, MutableList<StoredFile>>()

    /**
     * Calls are serialized by the mutex. store and key must already be set, or requireNotNull
     * throws IllegalArgumentException.
     */
    suspend fun readIntegration(): JSONObject? = withContext(Dispatchers.IO) { mutex.withLock {
        val st = requireNotNull(store)
        val files = st.list().filter { it.name.startsWith("calnerio-integration-r") && it.name.endsWith(".enc") }
        versions[KEY_INTEGRATION] = files.toMutableList()
        // With no matching file this returns null. Baseline reads return an empty array instead.
        val f = files.maxByOrNull { integrationRevision(it.name) } ?: return@withContext null
        val plain = st.read(f).use { VaultCrypto.decrypt(it.readBytes(), requireNotNull(key)) }
        JSONObject(String(plain, Charsets.UTF_8))
    } }

    /**
     * Takes the digits between the prefix and the next dash, so "calnerio-integration-r12-x.enc"
     * gives 12. A name that won't parse counts as revision 0.
     */
    private fun integrationRevision(name: String): Int =
        name.substringAfter("calnerio-integration-r").substringBefore('-').toIntOrNull() ?: 0

    suspend fun writeIntegration(data: JSONObject) = withContext(Dispatchers.IO) { mutex.withLock {
        // Следующая ревизия идёт после старшей из известных по последнему чтению.
        val latest = versions[KEY_INTEGRATION].orEmpty().maxOfOrNull { integrationRevision(it.name) }
        // The list comes only from the last readIntegration. If that never ran, the list is empty
        // and rev is 1 whatever files exist.
        val rev = latest?.plus(1) ?: 1
        // If the highest known revision is r3, this writes r4 plus an 8-character id.
        val name = "calnerio-integration-r$rev-${newId().take(8)}.enc"
        commit(KEY_INTEGRATION, name, data.toString().toByteArray(Charsets.UTF_8))
        cacheSafelyLocked()
    } }

    /** Последний baseline синхронизации. */
    suspend fun readSyncBaseline(): JSONArray = withContext(Dispatchers.IO) { mutex.withLock {
        val st = requireNotNull(store)
        val files = st.list().filter { it.name.startsWith("calnerio-baseline-r") && it.name.endsWith(".enc") }
        versions[KEY_BASELINE] = files.toMutableList()
        val f = files.maxByOrNull { baselineRevision(it.name) } ?: return@withContext JSONArray()
        val plain = st.read(f).use { VaultCrypto.decrypt(it.readBytes(), requireNotNull(key)) }
        try {
            JSONArray(String(plain, Charsets.UTF_8))
        } finally {
            plain.fill(0)
        }
    } }

    private fun baselineRevision(name: String): Int =
        name.substringAfter("calnerio-baseline-r").substringBefore('-').toIntOrNull() ?: 0

    suspend fun writeSyncBaseline(data: JSONArray) = withContext(Dispatchers.IO) { mutex.withLock {
        // Следующая ревизия идёт после старшей из имён файлов baseline в vault.
        val st = requireNotNull(store)
        val files = st.list().filter { it.name.startsWith("calnerio-baseline-r") && it.name.endsWith(".enc") }
        // Lists the files again, so rev follows what is in the vault now, not an earlier read.
        versions[KEY_BASELINE] = files.toMutableList()
        val latest = files.maxOfOrNull { baselineRevision(it.name) }
        val rev = latest?.plus(1) ?: 1
        val name = "calnerio-baseline-r$rev-${newId().take(8)}.enc"
        commit(KEY_BASELINE, name, data.toString().toByteArray(Charsets.UTF_8))
        cacheSafelyLocked()
    } }

    companion object {
        /** Ключ в `versions` для файлов integration. */
        const val KEY_INTEGRATION = "integration"

        /** Ключ в `versions` для файлов sync-baseline. */
        const val KEY_BASELINE = "baseline"

    }
}
