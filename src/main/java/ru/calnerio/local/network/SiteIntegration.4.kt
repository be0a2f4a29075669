package ru.calnerio.local.network

import ru.calnerio.local.storage.VaultRepository

class SiteIntegration(
    private val repository: VaultRepository,
    private val credentials: SiteCredentials,
    private val api: SiteGateway
) {
    private var account: SiteAccount? = null
    private var vault = ""
    var conflicts: List<SyncConflict> = emptyList()
        private set
    private var conflictRecords: List<RemoteRecord> = emptyList()
    private var completedSync: String? = null

    suspend fun resolve(conflict: SyncConflict, useRemote: Boolean) {
        repository.backupBeforeSync()
        // A remote meeting may point at a client that does not exist locally yet; bring that client along.
        val linked = conflict.remote.data.takeIf { useRemote && conflict.remote.kind in listOf("meeting", "special") }?.getString("clientId")
        val affiliation = linked?.takeUnless { id -> repository.state.value.snapshot.clients.any { it.id == id } }
            ?.let { id -> conflictRecords.filter { it.key == "client:$id" } }
            ?: emptyList()
        if (useRemote) repository.applyRemote(affiliation + conflict.remote, false)
        val accepted = affiliation + conflict.remote
        val keys = accepted.map { it.key }.toSet()
        // Accepted records become the baseline even when the local copy is kept, so the same
        // remote state is not reported as a conflict again.
        saveBaseline(baseline().filterNot { it.key in keys } + accepted)
        persist()
        conflicts = conflicts.filterNot { it.remote.key == conflict.remote.key }
    }

    fun getLastSync() = completedSync

    private suspend fun processingAccount(): SiteAccount {
        // An account that already has processingAccess needs no network refresh.
        val current = requireNotNull(account) { "Войдите в аккаунт CalneRio в настройках" }.also { candidate ->
            if (candidate.processingAccess != null) return candidate
        }
        val started = vault
        val upgraded = api.refreshAccount(current.token) ?: return current
        // The refresh suspends, so the vault or account may change meanwhile. Saving then would
        // store this token under another vault, so fail instead.
        check(vault == started && account?.id == current.id && upgraded.id == current.id) {
            "Аккаунт или рабочая папка изменились"
        }
        credentials.save(started, upgraded)
        account = upgraded
        return upgraded
    }

    fun refreshAccountFromDisk() {
        if (vault.isNotEmpty()) account = credentials.read(vault)
    }

    suspend fun refreshAccess() {
        val started = account ?: return
        val vaultPath = vault
        val upgraded = api.refreshAccount(started.token) ?: return
        // Unlike processingAccount, a refresh that raced a vault or account switch is dropped
        // silently.
        if (vault != vaultPath || account?.id != started.id) return
        val state = repository.state.value
        if (!state.opened || repository.vaultFingerprint() != vaultPath) return
        credentials.save(vaultPath, upgraded)
        account = upgraded
    }

    suspend fun analysisQuote(bytes: Int, purpose: String = "analysis", provider: String = "yandex") =
        requireNotNull(account) { "Войдите в аккаунт CalneRio в настройках" }.let {
            // Rejects a provider the account cannot use before any request is sent.
            if (!it.access.permits(provider, "text")) error("Эта модель анализа недоступна для аккаунта")
            api.analysisQuote(it.token, bytes, purpose, provider)
        }
}
