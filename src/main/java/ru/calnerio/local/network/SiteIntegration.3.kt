package ru.calnerio.local.network

import android.os.SystemClock
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.domain.now
import ru.calnerio.local.storage.VaultRepository

class SiteIntegration(
    container: Container,
    private val repository: VaultRepository = container.repository,
    private val credentials: SiteCredentials = container.credentials,
    private val api: SiteGateway = container.api,
) {
    private var account: SiteAccount? = null
    private var enabled = false
    private var timings: SyncTimings? = null
    private var completedSync: String? = null
    private var conflicts: List<SyncConflict> = emptyList()
    private var conflictRecords: List<RemoteRecord> = emptyList()
    private var vault: String? = null

    // один проход синхронизации: возвращает число применённых записей с сайта или 0 при конфликте
    suspend fun syncLocked(): Int {
        check(enabled) { "Сначала включите синхронизацию текстов" }
        var current = requireNotNull(account) { "Войдите в аккаунт сайта" }
        val vault = this.vault
        val refreshed = api.refreshAccount(current.token)
        if (refreshed != null) {
            // пока шёл запрос, аккаунт или рабочая папка могли смениться
            check(
                this.vault == vault &&
                    account?.id == current.id &&
                    refreshed.id == current.id
            ) { "Аккаунт или рабочая папка изменились" }
            credentials.save(vault, refreshed)
            account = refreshed
            current = refreshed
        }
        check(current.webJournalAllowed) {
            "Синхронизация недоступна для этого аккаунта. Локальные записи сохранены."
        }
        check(current.textSyncEnabled == true) {
            "Синхронизация выключена на сайте. Включите «Синхронизировать тексты» в профиле CalneRio."
        }

        val started = SystemClock.elapsedRealtime()
        repository.reportProgress("Подготовка обмена")
        val (baseline, snapshot) = Diagnostics.trace(LogOperation.SYNC_PREPARE) {
            val baseline = baseline()
            baseline to repository.syncSnapshot(baseline)
        }

        val prepared = SystemClock.elapsedRealtime()
        repository.reportProgress("Получение данных с сайта")
        val exchange = api.exchangeDelta(
            current.token,
            SyncPayload.changes(snapshot, baseline),
            SyncPayload.knownVersions(baseline),
        )
        val merged = SyncPayload.mergeBaseline(baseline, exchange)

        val exchanged = SystemClock.elapsedRealtime()
        // a cancellation during the exchange stops here, before credentials, records or the
        // baseline are touched
        coroutineContext.ensureActive()
        // the network exchange can take a while, so the vault is checked again before any local
        // write, including the account save below
        check(repository.vaultFingerprint() == this.vault) { "Рабочая папка изменилась" }
        account = current.copy(
            minutes = exchange.minutes,
            balance = exchange.balance ?: current.balance,
        )
        if (current != account) {
            credentials.save(this.vault, account!!)
        }

        // on conflict the merged baseline is only kept in memory; the saved baseline and
        // completedSync stay as they were, so the next pass resends the same changes
        if (exchange.conflicts.isNotEmpty()) {
            conflictRecords = merged
            // a fresh snapshot, so each pair shows the local record as it is now, not as it was
            // sent
            val localRecords = SyncPayload.records(repository.syncSnapshot(baseline))
            conflicts = exchange.records
                .filter { it.key in exchange.conflicts }
                .mapNotNull { remote -> localRecords[remote.key]?.let { SyncConflict(it, remote) } }
            // conflicts without a local counterpart are dropped; if none remain, the pass fails
            // instead of returning 0
            check(conflicts.isNotEmpty()) { "Конфликт записей. Синхронизация остановлена." }
            return 0
        }

        // применяем только те записи с сайта, которые отличаются от локальных
        val localRecords = SyncPayload.records(snapshot)
        val changed = exchange.records.filter { record ->
            localRecords[record.key]?.let { !SyncPayload.same(it, record.data) } ?: true
        }
        if (changed.isNotEmpty()) {
            repository.applyRemote(changed, true, snapshot)
        }

        repository.reportProgress("Завершение синхронизации")
        // saved only after applyRemote, so if applying throws, the old baseline stays
        saveBaseline(merged)
        val syncedAt = now()
        completedSync = syncedAt
        credentials.markSynced(this.vault, syncedAt)
        // e.g. started 1000, prepared 1200, exchanged 1700, end 1750 gives 200, 500 and 50 ms
        timings = SyncTimings(
            prepared - started,
            exchanged - prepared,
            SystemClock.elapsedRealtime() - exchanged,
        )
        conflicts = emptyList()
        return changed.size
    }
}
