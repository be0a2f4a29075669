package ru.calnerio.local.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.diagnostics.LogProvider
import ru.calnerio.local.storage.VaultRepository

@Suppress("TooManyFunctions")
class SiteIntegration(
    private val repository: VaultRepository
) {
    private val api: SiteGateway = SiteApiService()
    private val credentials = SiteCredentials(repository.appContext)

    private var enabled = false
    private var account: SiteAccount? = null
    private var conflicts = emptyList<SyncConflict>()
    private lateinit var state: JSONObject
    private lateinit var vault: String

    suspend fun login(
        email: String,
        password: String
    ) {
        if (repository.state.value.demo) {
            throw IllegalStateException("Учебные примеры нельзя связывать с реальным аккаунтом")
        }
        val freshAccount = api.login(email, password)
        val linkedAccount = state.optString("accountId")
        // An empty accountId means the folder is not linked yet; a linked folder accepts only the
        // same account id.
        if (linkedAccount.isNotEmpty() && linkedAccount != freshAccount.id) {
            // Drop the session just opened for the foreign account before refusing it
            runCatching { api.logout(freshAccount.token) }
            throw IllegalArgumentException(
                "Эта папка связана с другим аккаунтом. Для другого аккаунта выберите отдельную рабочую папку."
            )
        }
        state.put("accountId", freshAccount.id)
        persist()
        credentials.save(vault, freshAccount)
        account = freshAccount
    }

    suspend fun logout() {
        account?.let { current ->
            runCatching { api.logout(current.token) }
        }
        // Local credentials are dropped even if the remote logout failed; accountId stays, so the
        // folder remains tied to that account.
        credentials.forget(vault)
        account = null
        enabled = false
        state.put("enabled", false)
        persist()
        conflicts = emptyList()
    }

    suspend fun setEnabled(value: Boolean) {
        // Only enabling needs an account with webJournalAllowed; disabling works even when logged
        // out.
        if (value && account?.webJournalAllowed != true) {
            throw IllegalStateException("Синхронизация недоступна для этого аккаунта")
        }
        enabled = value
        state.put("enabled", value)
        persist()
    }

    suspend fun sync(): Int = withContext(Dispatchers.IO) {
        Diagnostics.trace(LogOperation.SYNC, LogProvider.SITE) {
            // Account is read once so the whole run uses one token.
            val currentAccount = account
            // Disabled or logged out: no network calls, zero applied.
            if (!enabled || currentAccount == null) {
                return@trace 0
            }

            val snapshot = api.fetchProgress(currentAccount.token)
            // Remote progress is applied before local progress is uploaded against the same
            // snapshot.
            val applied = applyRemoteProgress(snapshot)
            uploadLocalProgress(snapshot, currentAccount)
            markSynced()
            persist()
            applied
        }
    }
}
