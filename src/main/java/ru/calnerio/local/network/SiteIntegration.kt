package ru.calnerio.local.network

import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import ru.calnerio.local.storage.VaultRepository

class SiteIntegration(
    private val repository: VaultRepository,
    private val credentials: SiteCredentials,
    private val api: SiteGateway = SiteApi(),
) {
    var account: SiteAccount? = null
        private set
    var conflicts: List<SyncConflict> = emptyList()
        private set
    var timings: SyncTimings? = null
        private set
    var enabled = false
        private set

    private var conflictRecords: List<RemoteRecord> = emptyList()
    private var state = JSONObject()
    private var vault = ""
    private var completedSync = ""
    // Кэш базы синхронизации, прочитанной или записанной последней.
    private var cachedBaseline: List<RemoteRecord>? = null
    private val exchangeMutex = Mutex()
    private val transcriptionMutex = Mutex()

    suspend fun creditHistory(currency: String): JSONObject {
        // Throws IllegalArgumentException when signed out, before any network call.
        val current = requireNotNull(account) { "Войдите в аккаунт CalneRio" }
        return api.creditHistory(current.token, currency)
    }

    fun clear() {
        account = null
        enabled = false
        conflicts = emptyList()
        conflictRecords = emptyList()
        cachedBaseline = null
        state = JSONObject()
        vault = ""
        completedSync = ""
        timings = null
    }

    suspend fun load() {
        // Resetting first keeps account and conflicts from a previously loaded vault out of this
        // one.
        clear()
        vault = repository.vaultFingerprint()
        val loaded = repository.readIntegration()
        state = loaded ?: JSONObject()
        cachedBaseline = null
        if (state.has("baseline")) {
            // Старая база из состояния переносится в отдельное хранилище.
            repository.reportProgress("Обновление данных синхронизации")
            repository.writeSyncBaseline(state.getJSONArray("baseline"))
            state.remove("baseline")
            // Persisting right after removing "baseline" means the move runs once. Later loads
            // find no key and skip it.
            persist()
        }
        enabled = state.optBoolean("enabled")
        account = credentials.read(vault)
        // The per-vault credentials value wins. The older value in state is used only when that
        // one is empty.
        completedSync = credentials.lastSync(vault).ifEmpty { state.optString("lastSync") }
        // An account is dropped when its id differs from the stored accountId. An empty stored
        // accountId keeps any account.
        if (account != null && state.optString("accountId").isNotEmpty() &&
            state.optString("accountId") != account!!.id
        ) {
            account = null
        }
        conflicts = emptyList()
    }

    private suspend fun baseline(): List<RemoteRecord> {
        cachedBaseline?.let { return it }
        val stored = repository.readSyncBaseline()
        val decoded = SyncPayload.decode(stored)
        cachedBaseline = decoded
        return decoded
    }

    private suspend fun saveBaseline(records: List<RemoteRecord>) {
        // Неизменившаяся база не переписывается.
        if (SyncPayload.sameBaseline(baseline(), records)) return
        repository.writeSyncBaseline(JSONArray(records.map { it.json() }))
        // The cache changes only after the write returns, so a failed write leaves the previous
        // baseline cached.
        cachedBaseline = records
    }

    private suspend fun persist() {
        repository.writeIntegration(state)
    }

}
