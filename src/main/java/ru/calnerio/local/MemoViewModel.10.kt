package ru.calnerio.local

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.calnerio.local.network.ProcessingAccess
import ru.calnerio.local.network.SyncConflict

class MemoViewModel(application: Application) : AndroidViewModel(application) {
    var lastSync by mutableStateOf<String?>(null)
        private set
    var syncStatus by mutableStateOf("")
        private set
    var syncRunning by mutableStateOf(false)
        private set
    private var syncAuthExpired = false
    private var lastSuccessfulSyncAt: Long? = null
    var syncEnabled by mutableStateOf(false)
        private set
    var syncConflicts by mutableStateOf<List<SyncConflict>>(emptyList())
        private set
    var siteEmail by mutableStateOf<String?>(null)
        private set
    var siteMinutes by mutableStateOf<Int?>(null)
        private set
    var siteAccess by mutableStateOf(ProcessingAccess.yandex)
        private set
    var siteSyncAllowed by mutableStateOf<Boolean?>(null)
        private set
    var siteWebJournalAllowed by mutableStateOf(false)
        private set
    var siteBalanceText by mutableStateOf("—")
        private set
    var siteProcessingAvailable by mutableStateOf(true)
        private set
    private var accountRefresh: Job? = null
    var transcriptionSuspended = false
        private set
    private var supportUserId: String? = null

    suspend fun loadSite() {
        site.load()
        transcriptionSuspended = false
        updateSiteUi()
        // Cancel any earlier refresh so a slower, older one cannot write its result over newer
        // data.
        accountRefresh?.cancel()
        refreshSubscriptionInBackground()
        if (online() && site.account != null) {
            accountRefresh = viewModelScope.launch {
                // A failed refresh, for example offline, keeps the account data already loaded.
                runCatching {
                    site.refreshAccess()
                    updateSiteUi()
                }
            }
        }
    }

    fun updateSiteUi() {
        siteEmail = site.account?.email
        siteMinutes = site.account?.minutes
        // Support state belongs to one account id; it is reset when the id changes, including on
        // logout (null).
        supportUserId?.let { if (it != site.account?.id) resetSupport() }
        siteAccess = site.account?.access ?: ProcessingAccess.yandex
        siteSyncAllowed = site.account?.textSyncEnabled
        siteWebJournalAllowed = site.account?.webJournalAllowed == true
        // Close the sync settings section once the account no longer allows the web journal.
        if (!siteWebJournalAllowed && settingsSection == "sync") settingsSection = null
        site.account?.let { account ->
            val configured = journalPreferences.processing(account.id, journalSettings)
            val sttProviders = siteAccess.providers("stt")
            val textProviders = siteAccess.providers("text")
            val ocrProviders = siteAccess.providers("ocr")
            // Fall back to the first offered provider when the saved one is not available
            val speechProvider = configured.speechProvider.takeIf { it in sttProviders }
                ?: sttProviders.firstOrNull() ?: "yandex"
            val cleanerProvider = configured.cleanerProvider.takeIf { it in textProviders }
                ?: textProviders.firstOrNull() ?: "yandex"
            val photoProvider = configured.photoProvider.takeIf { it in ocrProviders }
                ?: ocrProviders.firstOrNull() ?: "yandex"
            // Cleaning stays on only if the saved cleaner is still offered. If the cleaner fell
            // back to another provider, cleaning is turned off rather than moved to it.
            journalSettings = configured.copy(
                cleanTranscript = configured.cleanTranscript && configured.cleanerProvider in textProviders,
                speechProvider = speechProvider,
                cleanerProvider = cleanerProvider,
                photoProvider = photoProvider
            )
        }
        siteBalanceText = site.account?.displayBalance() ?: "—"
        // With no account or no balance info, processing is shown as available.
        siteProcessingAvailable = site.account?.balance?.configured ?: true
        purchaseInfo = site.account?.purchaseInfo
        // Sync counts as enabled only when it is switched on and the account allows the web
        // journal.
        syncEnabled = site.enabled && siteWebJournalAllowed
        lastSync = site.lastSync
        syncConflicts = site.conflicts
        requestAutoTranscription()
        // Demo vaults never adopt an existing subscription license.
        site.account?.takeIf { !vault.value.demo && it.subscriptionLicense != null }?.let {
            viewModelScope.launch { subscriptionAccess.adoptExisting(it) }
        }
    }

    fun siteLogin(email: String, password: String) = execute(true) {
        site.login(email, password)
        transcriptionSuspended = false
        syncAuthExpired = false
        // A new account must not inherit the previous sync time.
        lastSuccessfulSyncAt = null
        updateSiteUi()
        setNotice("Аккаунт подключён. Синхронизация текстов включается отдельно.")
    }

    fun siteLogout() = execute {
        cancelAutoTranscriptions()
        site.logout(); syncStatus = ""; updateSiteUi()
    }

    fun enableSync(value: Boolean) = execute(true) {
        site.setEnabled(value); syncStatus = ""; lastSuccessfulSyncAt = null; updateSiteUi()
    }

    fun synchronize() {
        // Ignore taps while a sync is running, so two syncs never overlap.
        if (syncRunning) return
        syncAuthExpired = false
        requestAutoSync(showProgress = true)
    }

    fun resolveSync(conflict: SyncConflict, useRemote: Boolean) = execute(true, true) {
        site.resolve(conflict, useRemote); updateSiteUi()
    }

    fun restoreBeforeSync() = execute(true, true) {
        repository.restoreSyncBackup()
        setNotice("Восстановлена последняя локальная копия. При включённой синхронизации изменения отправятся на сайт.")
    }
}
