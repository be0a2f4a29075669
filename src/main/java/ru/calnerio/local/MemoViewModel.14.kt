package ru.calnerio.local

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.calnerio.local.audio.RecordingService
import ru.calnerio.local.network.SiteException
import ru.calnerio.local.network.SiteIntegration
import ru.calnerio.local.storage.LocalChangesDuringSync
import ru.calnerio.local.storage.VaultRepository
import ru.calnerio.local.storage.VaultState

class MemoViewModel(application: Application) : AndroidViewModel(application) {
    val repository: VaultRepository
    val vault: StateFlow<VaultState>
    private val site: SiteIntegration
    private var autoSync: Job? = null

    private var lastSuccessfulSyncAt: Long? = null
    private var obsoleteFieldCleanup: Job? = null
    fun rebuildCatalogue() = execute {
        stopPlayback()
        repository.rebuildCatalogue()
        goToJournal(); loadSite(); setNotice("Рабочая папка перечитана. Каталог обновлён.")
    }

    var tab by mutableIntStateOf(TAB_JOURNAL)
    var journalQuery by mutableStateOf(""); var clientsQuery by mutableStateOf("")
    var journalPage by mutableIntStateOf(0)
    var clientId by mutableStateOf<String?>(null)
    private var syncRequested = false
    private var syncPending = false
    // Set when the site rejects the session (HTTP 401); automatic sync stays off while it is set.
    private var syncAuthExpired = false

    private fun requestAutoSync(followUp: Boolean = false, force: Boolean = false) {
        // A follow-up leaves work pending even when no sync can start right now.
        if (followUp) syncPending = true
        if (!siteWebJournalAllowed || !syncEnabled || siteEmail == null || !vault.value.opened ||
            appLocked || !appForeground || syncAuthExpired || syncConflicts.isNotEmpty()
        ) return
        val existing = autoSync
        if (existing?.isActive == true) {
            // Coalesce a follow-up into the run that is already active.
            if (followUp) syncRequested = true
            return
        }
        // Plain requests are throttled: with nothing pending, a request within 60 seconds of the
        // last conflict-free sync is dropped.
        if (!force && !followUp && !syncPending) {
            val now = SystemClock.elapsedRealtime()
            val last = lastSuccessfulSyncAt
            if (last != null && now - last < 60.seconds.inWholeMilliseconds) return
        }
        // Requests that arrive during a run set syncRequested again, so the loop repeats until no
        // request is left; the flags are cleared only just before each exchange.
        syncRequested = true; autoSync = viewModelScope.launch {
            var advisoryRetries = 0
            try {
                while (syncRequested) {
                    // Waits 800 ms, then polls every 300 ms while the app is busy, the field
                    // cleanup runs, or a recording is active or saving.
                    delay(800); while (busy || obsoleteFieldCleanup?.isActive == true || RecordingService.state.value.active || RecordingService.state.value.saving) delay(300)
                    // The gates are checked again after the wait, since the state may have changed
                    // meanwhile.
                    if (!syncEnabled || !vault.value.opened || appLocked || !appForeground || syncConflicts.isNotEmpty()) break
                    syncRequested = false; syncPending = false; syncRunning = true; syncStatus = "Синхронизация…"
                    // Cancellation is rethrown so the job stops; any other failure keeps the work
                    // pending and ends the loop.
                    try {
                        site.sync(); updateSiteUi(); syncTimings = site.timings
                        // A sync that leaves conflicts does not reset the throttle window.
                        if (syncConflicts.isEmpty()) lastSuccessfulSyncAt = SystemClock.elapsedRealtime()
                        setConflictsVisible(syncConflicts.isNotEmpty())
                        syncStatus = if (syncConflicts.isEmpty()) "Изменения синхронизированы" else "Есть конфликт. Выберите нужную версию в настройках."
                    } catch (j: CancellationException) { throw j } catch (_: LocalChangesDuringSync) {
                        // Local records changed during the exchange: keep them pending and retry at most twice.
                        syncPending = true; if (++advisoryRetries <= 2) syncRequested = true else { syncStatus = "Записи менялись во время обмена. Локальные изменения сохранены; повторите синхронизацию позже."; break }
                    } catch (e: Exception) {
                        // A failure other than 401 clears syncAuthExpired again.
                        syncPending = true; updateSiteUi(); syncAuthExpired = e is SiteException && e.status == 401
                        syncStatus = if (syncAuthExpired) "Для синхронизации войдите в аккаунт сайта снова. Локальные записи сохранены." else "Изменения сохранены на устройстве. Обмен не завершён: ${e.message ?: "нет соединения"}. Повторим при следующем входе или появлении сети."
                        break
                    } finally { syncRunning = false; if (!busy) repository.clearProgress() }
                }
            } finally { syncRunning = false }
        }
    }
    /**
     * Clearing lastSuccessfulSyncAt lets the next request start without throttling; syncPending is
     * kept.
     */
    private fun cancelAutoSync() {
        autoSync?.cancel(); autoSync = null; syncRequested = false; syncStatus = ""; lastSuccessfulSyncAt = null; syncTimings = null
    }

}
