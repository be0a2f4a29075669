package ru.calnerio.local

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.json.JSONArray
import org.json.JSONObject
import ru.calnerio.local.analytics.UsageApi
import ru.calnerio.local.analytics.UsageTelemetry
import ru.calnerio.local.audio.AudioMedia
import ru.calnerio.local.audio.PendingAudio
import ru.calnerio.local.audio.RecordingService
import ru.calnerio.local.audio.TranscriptionWork
import ru.calnerio.local.backup.BackupConfig
import ru.calnerio.local.backup.BackupPreferences
import ru.calnerio.local.backup.BackupSchedule
import ru.calnerio.local.backup.copyFolderName
import ru.calnerio.local.backup.validCopyFolder
import ru.calnerio.local.backup.workingFolderName
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogMetric
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.JournalPresentation
import ru.calnerio.local.domain.JournalSettings
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.Observation
import ru.calnerio.local.domain.ObservationSelection
import ru.calnerio.local.domain.ObservationSource
import ru.calnerio.local.domain.PurchaseReturnGate
import ru.calnerio.local.domain.Reflection
import ru.calnerio.local.domain.SubscriptionClockSample
import ru.calnerio.local.domain.SyncStatus
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.domain.newId
import ru.calnerio.local.domain.now
import ru.calnerio.local.network.NetworkRecoveryGate
import ru.calnerio.local.network.NewsAccess
import ru.calnerio.local.network.NewsApi
import ru.calnerio.local.network.NewsGateway
import ru.calnerio.local.network.NewsItem
import ru.calnerio.local.network.NewsView
import ru.calnerio.local.network.ProcessingAccess
import ru.calnerio.local.network.PurchaseInfo
import ru.calnerio.local.network.SiteAccount
import ru.calnerio.local.network.SiteApi
import ru.calnerio.local.network.SiteCredentials
import ru.calnerio.local.network.SiteException
import ru.calnerio.local.network.SiteGateway
import ru.calnerio.local.network.SiteIntegration
import ru.calnerio.local.network.SubscriptionAccess
import ru.calnerio.local.network.SubscriptionView
import ru.calnerio.local.network.SupportContact
import ru.calnerio.local.network.SupportMessage
import ru.calnerio.local.network.SyncConflict
import ru.calnerio.local.network.SyncTimings
import ru.calnerio.local.storage.ArchiveStore
import ru.calnerio.local.storage.DemoArchiveStore
import ru.calnerio.local.storage.DeviceSession
import ru.calnerio.local.storage.EditorDraft
import ru.calnerio.local.storage.FolderArchiveStore
import ru.calnerio.local.storage.JournalPreferences
import ru.calnerio.local.storage.LocalChangesDuringSync
import ru.calnerio.local.storage.NewsStore
import ru.calnerio.local.storage.ShareFiles
import ru.calnerio.local.storage.SubscriptionStore
import ru.calnerio.local.storage.VaultState
import ru.calnerio.local.storage.WorkProgress
import ru.calnerio.local.storage.WorkingFolderAccess
import ru.calnerio.local.storage.folderDisplayPath

/**
 * The same gateway serves support messages and the site integration. With listenForNetwork false,
 * no connectivity callback is registered, and background news refreshes, usage reports and the
 * activity notice offer are all skipped. A non-null onlineOverride replaces the connectivity check
 * in online().
 */
class MemoViewModel @JvmOverloads @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class) constructor(
    app: Application,
    gateway: SiteGateway = SiteApi(),
    private val listenForNetwork: Boolean = true,
    private val onlineOverride: (() -> Boolean)? = null,
    newsGateway: NewsGateway = NewsApi(),
) : AndroidViewModel(app) {
    /**
     * Refreshes site access after loadSite. It is cancelled and replaced on each loadSite call and
     * cancelled by lock.
     */
    private var accountRefresh: Job? = null
    /**
     * The running sync loop. Whether it is still active decides if a new request starts a loop or
     * is folded into the current one.
     */
    internal var autoSync: Job? = null
    /**
     * A delayed write of stagedDraft. Each new staged draft cancels the previous one, so only the
     * latest draft reaches disk.
     */
    private var draftWrite: Job? = null
    internal var folderInspection: Job? = null
    internal var journalPreviews: Job? = null
    /**
     * The elapsedRealtime of the last sync that ended without conflicts. Automatic requests within
     * 60 s of it are dropped. Login, enabling sync and cancelAutoSync reset it to null.
     */
    private var lastSuccessfulSyncAt: Long? = null
    // Bumped on every navigation request; deferred loads only navigate if it is still unchanged.
    internal var navigationGeneration = 0L
    /**
     * Sync waits while this cleanup job is active, so the cleanup and an exchange never run at the
     * same time.
     */
    internal var obsoleteFieldCleanup: Job? = null
    /**
     * A temporary file from repository.audioForPlayback. stopPlayback deletes it together with
     * releasing the player.
     */
    private var playbackFile: File? = null
    private var player: MediaPlayer? = null
    private var purchaseRefresh: Job? = null
    /**
     * The newest editor draft that has not been written yet. Null after it is finished, discarded
     * or cleared by lock.
     */
    private var stagedDraft: EditorDraft? = null
    /**
     * The support scope key whose messages and draft are loaded, or null when none are.
     * changeSupportDraft persists only while it is set, and sendSupport requires it to match the
     * current scope.
     */
    private var supportAccount: String? = null
    private var supportContactsJob: Job? = null
    private var supportDraftWrite: Job? = null
    private var supportJob: Job? = null
    /**
     * The account id that the support state belongs to. updateSiteUi resets all support state once
     * the signed-in account id differs from it.
     */
    private var supportUserId: String? = null
    /**
     * Set when a sync fails with status 401. While it is set, requestAutoSync starts nothing;
     * synchronize and siteLogin clear it.
     */
    private var syncAuthExpired = false
    /**
     * Marks local changes that have not been exchanged yet. While set, the 60-second throttle does
     * not apply. Each loop run clears it, and any failed or interrupted run sets it again.
     */
    private var syncPending = false
    /**
     * The sync loop keeps running as long as this is set. A follow-up request during a run sets
     * it, so one more exchange follows.
     */
    private var syncRequested = false
    private var transcriptionScheduling: Job? = null
    /**
     * Set by cancelAutoTranscriptions, which makes requestAutoTranscription a no-op. loadSite and
     * siteLogin clear it.
     */
    var transcriptionSuspended = false
        private set
    private var usageJob: Job? = null
    /**
     * The cast requires the Application to be MemoApplication; any other type fails with
     * ClassCastException while the view model is being built.
     */
    val repository = (app as MemoApplication).repository
    val vault: StateFlow<VaultState> = repository.state
    val progress: StateFlow<WorkProgress?> = repository.progress

    // Лента отсчитывает время по часам с момента загрузки устройства.
    private val newsAccess = NewsAccess(NewsStore(app), newsGateway, { SystemClock.elapsedRealtime() }, SystemNewsAccessClock)
    /**
     * Written by the news collector started in init.
     */
    var news by mutableStateOf(NewsView())
        internal set
    var newsVisible by mutableStateOf(false)
    /**
     * Ids that were unread when the news dialog was opened; they keep their "Новое" badge while it
     * stays open, even after being read.
     */
    var newsUnseenIds by mutableStateOf<Set<String>>(emptySet())
        /**
         * Taken from the unread items when the dialog opens, so items stay marked new while it is
         * open.
         */
        private set
    /**
     * When this is null, every usage telemetry path is skipped and the activity notice is never
     * offered.
     */
    private val usage = UsageTelemetry.stats
    internal val usageApi = UsageApi()
    /**
     * Starts from the stored notice flag, or false when there are no stats. Until it is true the
     * usage API is not allowed to report.
     */
    var activityNoticeSeen by mutableStateOf(usage?.noticeSeen == true)
        private set
    var settingsSection by mutableStateOf<String?>(null)
    var creditHistory by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var editorDrafts by mutableStateOf<List<EditorDraft>>(emptyList())
        private set
    var draftStatus by mutableStateOf("")
        private set
    /**
     * The vault fingerprint that editor drafts are read from and written to. A blank value blocks
     * staging; lock resets it.
     */
    private var draftVault = ""

    // Напоминание о резервной копии: раз в 7 дней — если в этом хранилище ещё ни один раз
    // не выгружали копию.
    var backupReminder by mutableStateOf(false)
        /**
         * Set by checkBackupReminder and cleared by dismissBackupReminder or lock.
         */
        private set
    var creditHistoryCurrency by mutableStateOf("RUB")
        private set
    private val supportApi = gateway
    internal val supportStore = SiteCredentials(app)
    /**
     * The id sent with the next support message. Every draft edit and every successful send
     * replaces it. Resending an unchanged draft after an unconfirmed send reuses it.
     */
    private var supportRequest = newId()
    var supportPeer by mutableStateOf<SupportContact?>(null); private set
    var supportContacts by mutableStateOf<List<SupportContact>>(emptyList()); private set
    var supportContactsBusy by mutableStateOf(false); private set
    var supportContactsMore by mutableStateOf(false); private set
    var supportContactsPage by mutableIntStateOf(1)
        private set
    var supportMessages by mutableStateOf<List<SupportMessage>>(emptyList())
        private set
    var supportDraft by mutableStateOf("")
    var supportBusy: Boolean by mutableStateOf(false)
        private set
    var supportSending: Boolean by mutableStateOf(false)
        private set
    var supportError: String? by mutableStateOf(null)
        private set
    var supportMore: Boolean by mutableStateOf(false)
        private set
    /**
     * Account "1" gets the contact inbox and chooses a peer per dialog.
     */
    val supportIsAdmin: Boolean
        get() = site.account?.id == "1"
    /**
     * The vault fingerprint that scheduledAudio belongs to. When a different vault is found, the
     * set is emptied first.
     */
    private var scheduledVault = ""
    /**
     * Job ids already handed to TranscriptionWork. Work is queued again only when a queued id is
     * missing here, so clearing the set forces the next request to queue.
     */
    private val scheduledAudio = mutableSetOf<String>()
    /**
     * Both are set from outside this class, such as the transcription progress collector;
     * cancelAutoTranscriptions resets them.
     */
    var transcribingAudioId: String? by mutableStateOf(null); internal set; var transcriptionStatus: String? by mutableStateOf(null); internal set
    private val journalPreferences = JournalPreferences(app)
    /**
     * Read once at construction; every setter below writes the preferences before or right after
     * replacing this value.
     */
    var journalSettings by mutableStateOf(journalPreferences.read())
        private set
    /**
     * Uses its own SiteCredentials instance, separate from supportStore, over the same gateway as
     * support.
     */
    internal val site = SiteIntegration(repository, SiteCredentials(app), gateway)

    /** The clock sample combines wall time, monotonic time and the boot count (-1 when unreadable). */
    internal val subscriptionAccess = SubscriptionAccess(
        SubscriptionStore(app),
        gateway,
        {
            // A missing or unreadable boot_count setting turns into -1 through runCatching.
            SubscriptionClockSample(
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime(),
                runCatching {
                    Settings.Global.getInt(app.contentResolver, "boot_count")
                }.getOrDefault(-1),
            )
        },
    )
    var subscription by mutableStateOf(SubscriptionView())
        internal set
    /**
     * The working folder access gets a subscription check when it is built, and init also hands it
     * to the repository.
     */
    internal val workingFolderAccess = WorkingFolderAccess(app, hasActivePassAccess(subscriptionAccess))

    /**
     * The folder that workingFolderAccess currently treats as primary, or null.
     */
    val primaryFolderUri: String?
        get() = workingFolderAccess.primaryLocation

    /** Reason a new entry or client can't be created right now; null when there is none. */
    var accessPrompt by mutableStateOf<String?>(null)
    /**
     * Keeps the "pending" purchase-return flag across process restarts, so a return from the
     * purchase page after a restart can still trigger a refresh.
     */
    private val purchasePreferences = app.getSharedPreferences("purchase-return", Context.MODE_PRIVATE)
    /**
     * Seeded from the stored flag; refreshPurchasesAfterReturn consumes it.
     */
    private val purchaseReturn = PurchaseReturnGate(purchasePreferences.getBoolean("pending", false))
    var purchasesRefreshing by mutableStateOf(false)
        private set

    var purchaseInfo by mutableStateOf<PurchaseInfo?>(null)
        private set
    var syncTimings by mutableStateOf<SyncTimings?>(null)
        private set
    var syncRunning by mutableStateOf(false)
        private set
    var syncStatus by mutableStateOf("")
        private set
    /**
     * How long the last execute action took, measured with elapsedRealtime, including failed
     * actions.
     */
    var localOperationMs by mutableLongStateOf(0L)
        private set
    private val connectivity =
        app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Tells a real reconnect apart from repeated capability reports for the same network.
     */
    private val networkRecovery = NetworkRecoveryGate()
    /**
     * Both callbacks only forward the event into viewModelScope, so state changes happen on that
     * scope's main dispatcher and not on the connectivity thread.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {
            // A network counts as connected only once it has passed validation, not as soon as it
            // appears.
            val connected = capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            )
            viewModelScope.launch { networkCapabilitiesChanged(this@MemoViewModel, network, connected) }
        }

        override fun onLost(network: Network) {
            viewModelScope.launch { networkLost(this@MemoViewModel, network) }
        }
    }
    var siteEmail by mutableStateOf<String?>(null)
        private set
    var siteMinutes by mutableStateOf<Int?>(null)
        private set
    /**
     * An em dash placeholder until an account balance is known; lock sets it back.
     */
    var siteBalanceText by mutableStateOf("\u2014")
        private set
    /**
     * Mirrors the configured flag of the account balance and stays true when there is no account.
     */
    var siteProcessingAvailable by mutableStateOf(true)
        private set
    /**
     * Used when no account is signed in; provider lists and the credit-history currency are
     * derived from it.
     */
    var siteAccess by mutableStateOf(ProcessingAccess.yandex)
        private set
    /**
     * Null until an account is loaded; otherwise the account's text sync permission.
     */
    var siteSyncAllowed by mutableStateOf<Boolean?>(null)
        private set
    var siteWebJournalAllowed by mutableStateOf(false)
        private set
    /**
     * Needs a signed-in account, available processing and at least one speech provider. For
     * example, an account whose access offers no "stt" provider cannot transcribe even with a
     * positive balance.
     */
    val canTranscribe get() = siteEmail != null && siteProcessingAvailable && siteAccess.providers("stt").isNotEmpty()
    val canAnalyze get() = siteEmail != null && siteProcessingAvailable && siteAccess.providers("text").isNotEmpty()
    var syncEnabled by mutableStateOf(false)
        private set
    var lastSync by mutableStateOf("")
        private set
    var syncConflicts by mutableStateOf<List<SyncConflict>>(emptyList())
        private set
    var conflictsVisible by mutableStateOf(false)
    /**
     * Tabs 0 and 1 come from showTab; 2 is settings. Client and meeting screens keep tab 0 or 1.
     */
    var tab by mutableIntStateOf(0)
    var journalQuery by mutableStateOf("")
    var clientsQuery by mutableStateOf("")
    /**
     * Reset to 0 when the query, journal settings or screen changes.
     */
    var journalPage by mutableIntStateOf(0)
    var clientId by mutableStateOf<String?>(null)
    var meetingId by mutableStateOf<String?>(null)

    // Screens visited before the current one, most recent last.
    private val navigationTrail = mutableListOf<Triple<Int, String?, String?>>()
    /**
     * True while the navigation trail is not empty; applyScreen keeps it in step.
     */
    var canGoBack by mutableStateOf(false)
        private set
    /**
     * Set only by execute. While true, other execute calls are dropped, and sync, back and some
     * navigation wait or refuse.
     */
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var playingId by mutableStateOf<String?>(null)
        private set
    var pending by mutableStateOf<List<PendingAudio>>(emptyList())
        private set
    internal val preferences = app.getSharedPreferences("archive-location", Context.MODE_PRIVATE)
    internal val deviceSession = DeviceSession(app)
    /**
     * Starts locked when a vault is already open or a remembered device session exists, so nothing
     * is shown before authentication.
     */
    var appLocked by mutableStateOf(
        repository.state.value.opened
            || deviceSession.location != null,
    )
        private set
    var authenticationMessage by mutableStateOf<String?>(null)
    /**
     * Set by showForeground and hidePrivateContent. Background refreshes, sync, cleanup and
     * purchase checks require it.
     */
    private var appForeground by mutableStateOf(true)
    val inForeground: Boolean get() = appForeground
    /**
     * Set after a successful unlock and cleared when the app locks. With lockOnBackground off it
     * lets showForeground unlock without asking again.
     */
    private var sessionAuthenticated = false
    /**
     * Both lock preferences default to true when nothing is stored.
     */
    var lockOnBackground by mutableStateOf(
        preferences.getBoolean("lockOnBackground", true),
    )
        private set
    var rememberUnlock by mutableStateOf(
        preferences.getBoolean("rememberUnlock", true),
    )
        internal set

    val folderPath: String get() = folderUri?.let(::folderDisplayPath) ?: ""
    /**
     * Restored from the "uri" preference written by selectFolder.
     */
    var folderUri: Uri? by mutableStateOf(preferences.getString("uri", null)?.let(Uri::parse))
        internal set
    /**
     * Null while unknown or being inspected; otherwise whether the chosen folder already holds an
     * archive.
     */
    var folderContainsArchive by mutableStateOf<Boolean?>(null)
        internal set

    /**
     * The hooks on repository are set before any coroutine can resume, because the launched
     * collectors and loads only run after init returns to the main dispatcher.
     */
    init {
        // The usage API may report only after the activity notice was seen.
        usageApi.setAllowed(activityNoticeSeen)
        viewModelScope.launch { newsAccess.state.collect(NewsCollector(this@MemoViewModel)) }
        viewModelScope.launch { newsAccess.load() }
        // Lets the repository check for an active pass when it enforces entry and client creation.
        repository.hasSubscription = ActivePassCheck(subscriptionAccess)
        repository.workingFolderAccess = workingFolderAccess
        viewModelScope.launch { subscriptionAccess.state.collect(SubscriptionCollector(this@MemoViewModel)) }
        // Remembering the folder needs the loaded subscription, so it runs only after load() in
        // the same coroutine. Failures there are ignored.
        viewModelScope.launch {
            subscriptionAccess.load()
            if (vault.value.opened && !vault.value.demo) {
                // Remember the selected working folder for the opened vault.
                runCatching {
                    workingFolderAccess.remember(repository.vaultFingerprint(), folderUri?.toString())
                }
            }
        }
        // Runs until viewModelScope is cancelled. Each method it calls checks foreground, lock and
        // network state itself, so a tick in the background does nothing.
        viewModelScope.launch {
            while (true) {
                delay(60_000)
                refreshSubscriptionInBackground()
                refreshNewsInBackground()
                requestUsageReport()
            }
        }
        // With no vault open, the remembered folder is checked at once, so the start screen can
        // tell whether it already holds an archive.
        if (!vault.value.opened) folderUri?.let(::inspectFolder)
        if (listenForNetwork) {
            // Registration can fail, for example without the network-state permission. The app
            // then keeps working without reconnect events.
            runCatching { connectivity.registerDefaultNetworkCallback(networkCallback) }
        }
        viewModelScope.launch { vault.collect(VaultStateCollector(this@MemoViewModel)) }
        viewModelScope.launch {
            // The baseline starts at the current completed count, so work already finished when
            // collection begins does not trigger a refresh. Only a rise does. For example, 2 then
            // 3 refreshes once, while a drop from 3 to 0 only resets the baseline.
            val previous = TranscriptionWork.state.value.completed
            // The collector gets the starting baseline, so it can compare every later count
            // against it.
            TranscriptionWork.state.collect(TranscriptionProgressCollector(this@MemoViewModel, previous))
        }
    }

    /**
     * The unread ids are captured before the refresh, so items that arrive or get read later do
     * not change which badges show.
     */
    fun showNews() {
        newsVisible = true
        newsUnseenIds = news.items.filterNot(news::isRead).map { it.id }.toSet()
        refreshNews()
    }

    fun refreshNews(force: Boolean = false, loadMore: Boolean = false) {
        viewModelScope.launch { newsAccess.refresh(force, loadMore) }
    }

    fun markOpenedNews(item: NewsItem) {
        viewModelScope.launch { newsAccess.markRead(item) }
    }

    fun markNewsSeen() {
        viewModelScope.launch { newsAccess.markAllRead() }
    }

    /**
     * Only runs with network listening on, in the foreground and online; the 60-second loop and
     * reconnects call it.
     */
    private fun refreshNewsInBackground() {
        if (listenForNetwork && appForeground && online()) refreshNews()
    }

    /**
     * Offered only when telemetry stats exist and network listening is on.
     */
    val offerActivityNotice: Boolean
        get() = listenForNetwork && usage != null

    /**
     * Seeing the notice counts as consent: the flag is stored, the usage API is allowed, and a
     * report is tried at once.
     */
    fun activityNoticeShown() {
        usage?.noticeShown()
        activityNoticeSeen = true
        usageApi.setAllowed(true)
        requestUsageReport()
    }

    /**
     * At most one report job runs at a time. Every guard must pass: network listening, notice
     * seen, foreground, unlocked, online, not busy, no demo vault, and stats.due for the current
     * connection state.
     */
    private fun requestUsageReport() {
        val stats = usage ?: return
        // Connected when the account has a non-blank token or the subscription uses its own login.
        val accountConnected = site.account?.token?.takeIf(String::isNotBlank) != null || subscription.ownLogin
        if (!listenForNetwork || !activityNoticeSeen || !appForeground || appLocked || !online() || busy || vault.value.demo ||
            usageJob?.isActive == true || !stats.due(accountConnected)
        ) return
        usageJob = viewModelScope.launch {
            requestUsageReport(stats, accountConnected, this@MemoViewModel)
        }
    }

    fun dismissBackupReminder() {
        backupReminder = false
    }

    /**
     * The reminder shows only when this folder has no saved backup config and the last reminder
     * for this vault fingerprint is older than 7 days, that is 7·24·60·60·1000 = 604,800,000 ms. A
     * missing timestamp reads as 0, so the first check in a new vault always qualifies.
     */
    fun checkBackupReminder() {
        if (!vault.value.opened || vault.value.demo || folderUri == null) return
        viewModelScope.launch {
            val source = folderUri.toString()
            val fingerprint = repository.vaultFingerprint()
            val saved = BackupPreferences(getApplication<Application>()).readForSource(source)
            // The key includes the vault fingerprint, so each vault has its own weekly timer.
            val lastShown = preferences.getLong("backup-reminder-$fingerprint", 0)
            val weekAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
            // The opened check is repeated because the vault may have been closed while the backup
            // preferences were read.
            if (saved == null && lastShown < weekAgo && vault.value.opened) {
                // The time is stored before the flag is raised, so the reminder shows at most once
                // per week even if the dialog is never dismissed.
                preferences.edit()
                    .putLong("backup-reminder-$fingerprint", System.currentTimeMillis()).apply()
                backupReminder = true
            }
        }
    }

    /**
     * draftVault is updated before the read, so later staging targets this vault even if the read
     * fails. On failure the old list stays and only error is set.
     */
    suspend fun refreshEditorDrafts() {
        draftVault = repository.vaultFingerprint()
        editorDrafts = try {
            repository.editorDrafts()
        } catch (_: Exception) {
            error = "Не удалось прочитать черновик. Сохранённые встречи доступны; подробности можно отправить в поддержку."
            return
        }
    }

    /**
     * Staging is refused in the demo vault, while locked, with no vault, or before
     * refreshEditorDrafts has set draftVault.
     */
    fun stageEditorDraft(draft: EditorDraft) {
        if (vault.value.demo || appLocked || !vault.value.opened || draftVault.isBlank()) return
        stagedDraft = draft
        draftWrite?.cancel()
        draftStatus = "Сохраняем черновик…"
        // Откладываем запись на диск, чтобы не писать её на каждом символе.
        draftWrite = viewModelScope.launch {
            delay(450)
            writeStagedDraft()
        }
    }

    // Account "1" keeps a separate support scope for each chosen peer.
    private fun supportScope(accountId: String, peer: SupportContact? = supportPeer) =
        if (accountId == "1") "$accountId:peer:${peer?.id ?: 0L}" else accountId

    /**
     * Only the account "1" admin may switch peers, and not during another support load or send.
     * The old scope and its data are captured before any suspension, so the old dialog is saved
     * even though the fields are cleared afterwards.
     */
    fun chooseSupportPeer(peer: SupportContact?) {
        if (supportBusy || supportSending || !supportIsAdmin) return
        val account = site.account ?: return
        val oldScope = supportAccount
        val oldData = supportData()
        supportBusy = true
        supportDraftWrite?.cancel()
        supportJob = viewModelScope.launch {
            try {
                // Waits for a draft write cancelled just before, so it cannot finish after the old
                // scope has been saved.
                supportDraftWrite?.join()
                if (oldScope != null) persistSupport(oldScope, oldData)
                // If the account changed or the app locked while saving, the peer is left as it
                // was.
                if (site.account?.id != account.id || appLocked) return@launch
                // Clearing supportAccount makes the next refreshSupport read the cache for the new
                // peer's scope.
                supportMessages = emptyList(); supportDraft = ""; supportMore = false
                supportError = null; supportAccount = null; supportRequest = newId()
                supportPeer = peer
            } catch (cause: CancellationException) { throw cause
            } catch (cause: Exception) {
                supportError = "Не удалось сохранить черновик. Диалог не закрыт."
            } finally { if (site.account?.id == account.id) supportBusy = false }
        }
    }

    /**
     * The vault fingerprint is read before suspending, so the draft is written to the vault it was
     * staged for. The list and status change only when saveEditorDraft returns true.
     */
    private suspend fun writeStagedDraft() {
        val draft = stagedDraft ?: return
        val vault = draftVault
        try {
            if (repository.saveEditorDraft(draft, vault)) {
                // Replaces any draft for the same meeting and puts the new one last. For example,
                // drafts [a, b] plus a new draft for a give [b, a].
                val drafts = editorDrafts.filterNot { item ->
                    item.meeting.id == draft.meeting.id
                }
                editorDrafts = drafts + draft
                draftStatus = "Черновик сохранён на телефоне"
            }
        } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
            draftStatus = "Не удалось сохранить черновик. Не закрывайте форму."
        }
    }
    /**
     * Skips the 450 ms delay and writes the staged draft at once. hidePrivateContent calls it
     * before going to the background.
     */
    fun flushEditorDraft() {
        draftWrite?.cancel()
        if (stagedDraft != null) draftWrite = viewModelScope.launch { writeStagedDraft() }
    }

    /**
     * Cancels a pending write for this meeting first, so a delayed write cannot bring back the
     * draft it deletes.
     */
    fun discardEditorDraft(id: String) {
        if (stagedDraft?.meeting?.id == id) {
            draftWrite?.cancel(); stagedDraft = null; draftStatus = ""
        }
        val vault = draftVault
        viewModelScope.launch {
            repository.deleteEditorDraft(id, vault)
            editorDrafts = editorDrafts.filterNot { it.meeting.id == id }
        }
    }

    // Support chat and support contacts handling: loading contacts, saving drafts and resetting the support state.
    fun refreshSupportContacts(search: String, page: Int = 1) {
        // Only account "1" may list contacts. The page must be 1..10,000; a call while a list load
        // is running is dropped.
        val owner = site.account
        if (owner == null || owner.id != "1" || appLocked || supportContactsBusy || vault.value.demo || page !in 1..10_000) return
        supportUserId = owner.id
        supportContactsBusy = true
        supportError = null
        supportContactsJob = viewModelScope.launch {
            try {
                // Thrown inside the try, so the offline message reaches supportError like any
                // other failure.
                if (!online()) error("Нет интернета. Подключитесь, чтобы открыть список диалогов.")
                val token = owner.token
                // The search text is cut to 100 characters before sending.
                val response = supportApi.messages(token, JSONObject().put("mode", "inbox").put("search", search.take(100)).put("page", page))
                // Drop the result if the signed-in account changed or the app got locked meanwhile.
                if (site.account?.id != owner.id || site.account?.token != owner.token || appLocked) return@launch
                val array = response.getJSONArray("contacts")
                // A page of more than 50 contacts is rejected; the resulting
                // IllegalArgumentException shows the generic load error.
                require(array.length() <= 50)
                supportContacts = List(array.length()) { SupportContact.read(array.getJSONObject(it)) }
                supportContactsMore = response.optBoolean("has_more")
                supportContactsPage = page
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failed: Exception) {
                // Errors from the site keep their own message; any other failure shows the generic
                // connection text.
                if (site.account?.id == owner.id && !appLocked) supportError = if (failed is SiteException) failed.message else "Не удалось загрузить диалоги. Проверьте подключение."
            } finally {
                if (site.account?.id == owner.id) supportContactsBusy = false
            }
        }
    }
    /**
     * Keeps only the newest 100 messages. For example, with 130 loaded, 100 are stored and
     * has_more becomes true, so the older 30 can be fetched again.
     */
    private fun supportData(): JSONObject {
        val retained = supportMessages.takeLast(100)
        return JSONObject().put("draft", supportDraft).put("request_id", supportRequest).put("messages", JSONArray(retained.map { it.json() })).put("has_more", supportMore || retained.size < supportMessages.size)
    }
    /**
     * The store write runs on the IO dispatcher; failures reach the caller.
     */
    private suspend fun persistSupport(id: String, data: JSONObject = supportData()): Unit = withContext(Dispatchers.IO) {
        supportStore.saveSupport(id, data)
    }
    /**
     * Cancels both support jobs and returns every support field to its empty state; lock and a
     * change of signed-in account call it.
     */
    private fun resetSupport() {
        supportJob?.cancel()
        supportJob = null
        supportBusy = false
        supportSending = false
        supportMessages = emptyList()
        supportDraft = ""
        supportError = null
        supportMore = false
        supportAccount = null
        supportRequest = newId()
        supportContactsJob?.cancel()
        supportContactsJob = null
        supportContactsBusy = false
        supportContacts = emptyList()
        supportPeer = null
        supportContactsMore = false
        supportContactsPage = 1
        supportUserId = null
    }
    /**
     * Drafts over 5,000 characters and edits during a send are ignored. Each accepted edit gets a
     * fresh request id and restarts the 350 ms save timer.
     */
    fun changeSupportDraft(text: String) {
        if (text.length > 5_000 || supportSending) return
        supportDraft = text
        supportRequest = newId()
        supportDraftWrite?.cancel()
        // With no support scope loaded, the text is kept in memory only.
        val owner = supportAccount ?: return
        // The data is captured now, so the delayed save writes this edit even if later edits
        // change the fields.
        val retained = supportData()
        supportDraftWrite = viewModelScope.launch {
            try {
                delay(350)
                persistSupport(owner, retained)
            } catch (failed: CancellationException) {
                throw failed
            } catch (failed: Exception) {
                supportError = "Не удалось сохранить черновик на телефоне. Не закрывайте форму."
            }
        }
    }

    /**
     * Account "1" needs a chosen peer. The scope key is "1:peer:<id>" for the admin, for example
     * "1:peer:42", and the plain account id otherwise, for example "7".
     */
    fun refreshSupport(older: Boolean = false, silent: Boolean = false) {
        val account = site.account ?: return
        val peer = supportPeer
        if (account.id == "1" && peer == null) return
        supportUserId = account.id
        val scopeKey = supportScope(account.id, peer)
        // A silent refresh is skipped in the background; a load already running drops the call.
        if (supportBusy || vault.value.demo
            || appLocked || silent && !appForeground
        ) return
        supportBusy = true
        if (!silent) supportError = null
        supportJob = viewModelScope.launch {
            try {
                // On a scope change, messages, draft, request id and paging come from the local
                // cache first, so they show even when offline.
                if (supportAccount != scopeKey) {
                    supportMessages = emptyList(); supportDraft = ""; supportMore = false
                    supportAccount = scopeKey; supportRequest = newId()
                    val cached = withContext(Dispatchers.IO) { readCachedSupport(this@MemoViewModel, scopeKey) }
                    if (!isCurrentSupport(account, scopeKey)) return@launch
                    if (cached != null) {
                        val array = cached.optJSONArray("messages") ?: JSONArray()
                        supportMessages = (0 until array.length()).map { i ->
                            SupportMessage.read(array.getJSONObject(i))
                        }
                        supportDraft = cached.optString("draft").take(5_000)
                        // A stored request id is kept only if it parses as a UUID; otherwise a new
                        // one is made.
                        cached.optString("request_id")
                            .let {
                                supportRequest = if (
                                    runCatching { UUID.fromString(it) }.isSuccess
                                ) it else newId()
                            }
                        supportMore = cached.optBoolean("has_more")
                    }
                }
                if (!online()) {
                    if (!silent) supportError = "Нет интернета. Сохранённая переписка " +
                        "и черновик доступны на телефоне."
                    return@launch
                }
                // Without a chosen peer the history of peer 1 is requested.
                val peerId = peer?.id ?: 1L
                // Loading older messages uses the oldest loaded message id as the cursor; 0 asks
                // for the newest page.
                val before = if (older) supportMessages.firstOrNull()?.id ?: 0L else 0L
                val response = supportApi.messages(account.token, JSONObject()
                    .put("mode", "history").put("peer_id", peerId).put("before", before))
                if (!isCurrentSupport(account, scopeKey)) return@launch
                val page = response.getJSONArray("messages")
                // A history page of more than 50 messages is rejected as a whole.
                require(page.length() <= 50)
                val incoming = (0 until page.length()).map { i ->
                    SupportMessage.read(page.getJSONObject(i))
                }
                supportMessages = SupportMessage.merge(supportMessages, incoming)
                // has_more changes only when paging back, or when the merged list holds no more
                // than the new page, such as on a first load. A newest-page refresh of a longer
                // list keeps the older paging flag.
                if (older || supportMessages.size <= incoming.size) {
                    supportMore = response.optBoolean("has_more")
                }
                persistSupport(scopeKey)
                // Messages are marked read only while the messages section is open in the
                // foreground, and only incoming unread ones from this page.
                if (settingsSection == "messages" && appForeground &&
                    isCurrentSupport(account, scopeKey)
                ) {
                    val ids = incoming
                        .filter { !it.own && !it.read }
                        .map { it.id }
                    if (ids.isNotEmpty()) {
                        supportApi.messages(account.token, JSONObject()
                            .put("mode", "read").put("peer_id", peerId)
                            .put("ids", JSONArray(ids)))
                        // Local read flags change only if the same account and scope are still
                        // current after the read call.
                        if (isCurrentSupport(account, scopeKey)) {
                            supportMessages = supportMessages.map {
                                if (it.id in ids) it.copy(read = true) else it
                            }
                            persistSupport(scopeKey)
                        }
                    }
                }
                supportError = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Silent refreshes do not show errors.
                if (isCurrentSupport(account, scopeKey) && !silent) supportError =
                    if (error is SiteException) error.message
                    else "Не удалось обновить переписку. Сохранённый текст " +
                        "остаётся на телефоне."
            } finally {
                if (site.account?.id == account.id) supportBusy = false
            }
        }
    }

    /**
     * Checks id and token together, so signing in again with a new token also counts as a change.
     * A locked app or closed vault also stops the result from being applied.
     */
    private fun isCurrentSupport(account: SiteAccount, scopeKey: String) =
        site.account?.id == account.id && site.account?.token == account.token &&
            supportScope(account.id) == scopeKey && !appLocked && vault.value.opened

    /**
     * The account, peer and scope are captured before launching, so the send and the cleanup
     * afterwards apply to the dialog shown at the time of the call.
     */
    fun sendSupport() {
        val account = site.account ?: return; val peer = supportPeer; val scope = supportScope(account.id, peer)
        if (account.id == "1" && peer == null) return
        if (supportBusy || supportAccount != scope || supportDraft.isBlank() || appLocked || vault.value.demo) return
        // Text and request id are captured at once; edits are blocked while supportSending is set.
        val text = supportDraft; val rid = supportRequest; supportBusy = true; supportSending = true; supportError = null; supportDraftWrite?.cancel(); supportJob = viewModelScope.launch {
            var saved = false
            var sentNotSaved = false
            var refresh = false
            try {
                supportDraftWrite?.join()
                // The draft is saved before sending, so it survives a failed or unconfirmed send.
                persistSupport(scope)
                saved = true
                if (!online()) error("Нет интернета")
                supportApi.messages(
                    account.token,
                    JSONObject().put("mode", "send").put("peer_id", peer?.id ?: 1L).put("text", text).put("request_id", rid)
                )
                if (site.account?.id == account.id && supportScope(account.id) == scope && !appLocked) {
                    // sentNotSaved marks the gap between a sent message and the local save that
                    // clears the draft, so that failure gets its own message.
                    sentNotSaved = true
                    supportDraft = ""
                    supportRequest = newId()
                    persistSupport(scope)
                    sentNotSaved = false
                    refresh = true
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (site.account?.id == account.id) supportError = when {
                    sentNotSaved -> "Сообщение отправлено, но локальная копия не обновилась. Нажмите «Обновить»."
                    !saved -> "Не удалось сохранить черновик на телефоне. Не закрывайте форму."
                    e is SiteException -> e.message
                    else -> "Не удалось подтвердить отправку. Черновик сохранён; повторная отправка того же текста не создаст дубликат."
                }
            } finally {
                // refreshSupport runs after finally has cleared supportBusy, because a busy flag
                // would make it return at once.
                if (site.account?.id == account.id) { supportBusy = false; supportSending = false }
            }; if (refresh) refreshSupport()
        }
    }

    // MARK: - Обмен сайтом

    fun loadCreditHistory(currency: String? = null) = execute {
        // Access is refreshed first so the default currency follows the current account: RUB when
        // Yandex access is offered, otherwise USD.
        site.refreshAccess(); updateSiteUi()
        creditHistoryCurrency = currency ?: if (siteAccess.hasYandex) "RUB" else "USD"
        val response = site.creditHistory(creditHistoryCurrency)
        val history = response.optJSONArray("history") ?: JSONArray()
        creditHistory = (0 until history.length()).map { history.getJSONObject(it) }
        if (creditHistory.isEmpty()) notice = "Операций с кредитами пока нет"
    }

    /**
     * A write rejected with IllegalArgumentException leaves the in-memory settings unchanged and
     * shows the message as an error.
     */
    fun saveJournalSettings(settings: JournalSettings) {
        try {
            journalPreferences.write(settings)
            journalSettings = settings
            journalPage = 0
            notice = "Настройки журнала сохранены на этом устройстве"
        } catch (error: IllegalArgumentException) {
            this.error = error.message
        }
    }

    fun setAutoTranscribe(value: Boolean) {
        val settings = journalSettings.copy(autoTranscribe = value)
        journalPreferences.write(settings)
        journalSettings = settings
    }

    /**
     * With an account signed in, the choice is also stored per account, so updateSiteUi restores
     * it on the next load.
     */
    fun setTranscriptProcessing(clean: Boolean) {
        val settings = journalSettings.copy(cleanTranscript = clean)
        journalPreferences.write(settings)
        journalSettings = settings
        site.account?.let { account ->
            journalPreferences.writeProcessing(account.id, settings)
        }
    }

    /**
     * Only a provider the account offers for this kind is accepted; others show an error and
     * change nothing.
     */
    fun setProcessingProvider(kind: String, provider: String) {
        if (provider !in siteAccess.providers(kind)) {
            error = "Этот сервис недоступен для аккаунта"
            return
        }
        // "stt" sets the speech provider, "text" the transcript cleaner and "ocr" the photo
        // provider; any other kind changes nothing.
        val settings = when (kind) {
            "stt" -> journalSettings.copy(speechProvider = provider)
            "text" -> journalSettings.copy(cleanerProvider = provider)
            "ocr" -> journalSettings.copy(photoProvider = provider)
            else -> return
        }
        // The per-account copy lets updateSiteUi restore the choice for this account.
        journalSettings = settings
        journalPreferences.write(settings)
        site.account?.let { account ->
            journalPreferences.writeProcessing(account.id, settings)
        }
    }

    fun refreshProcessingAccess() {
        execute {
            site.refreshAccess()
            updateSiteUi()
            notice = "Доступные сервисы обновлены"
        }
    }

    fun setKeepAudioAfterTranscription(keep: Boolean) {
        val settings = journalSettings.copy(keepAudioAfterTranscription = keep)
        journalPreferences.write(settings)
        journalSettings = settings
    }

    /**
     * The repository signals a refusal with IllegalStateException; its message becomes
     * accessPrompt, and any other exception is passed on.
     */
    fun allowNewEntry(): Boolean = try {
        repository.requireEntryCreation()
        true
    } catch (error: IllegalStateException) {
        accessPrompt = error.message
        false
    }

    fun allowNewClient(): Boolean = try {
        repository.requireClientCreation()
        true
    } catch (error: IllegalStateException) {
        accessPrompt = error.message
        false
    }

    /**
     * Refused while locked or in the demo vault.
     */
    fun subscriptionLogin(email: String, password: String) {
        execute {
            check(!appLocked && !vault.value.demo) {
                "Выйдите из учебного примера и откройте собственную рабочую папку"
            }
            subscriptionAccess.login(email, password)
            notice = "Абонемент проверен. Синхронизация записей не изменена."
        }
    }

    fun refreshSubscription() {
        viewModelScope.launch {
            subscriptionAccess.refresh(site.account, force = true)
        }
    }

    /**
     * The flag is stored at once, so a process restart before the return still leads to a refresh.
     */
    fun purchasePageOpened() {
        purchaseReturn.request()
        purchasePreferences.edit().putBoolean("pending", true).apply()
    }

    /**
     * Only return links accepted by the gate are handled; they mark a pending return and try a
     * refresh at once.
     */
    fun purchaseReturned(uri: String?) {
        if (!PurchaseReturnGate.acceptsReturn(uri)) return
        purchasePageOpened()
        refreshPurchasesAfterReturn()
    }

    /**
     * A manual refresh forces the gate, so recent attempts do not block it.
     */
    fun refreshPurchases() {
        purchasePageOpened()
        refreshPurchasesAfterReturn(force = true)
    }

    /**
     * A refresh already running drops the call. The gate is told whether a refresh may run now:
     * foreground, unlocked, own vault open and online.
     */
    private fun refreshPurchasesAfterReturn(force: Boolean = false) {
        val current = purchaseRefresh
        if (current?.isActive == true) return
        val allowed = appForeground && !appLocked && vault.value.opened && !vault.value.demo && online()
        if (!purchaseReturn.consume(allowed, SystemClock.elapsedRealtime(), force)) {
            if (force && !online()) notice = "Нет интернета. Сохранённый абонемент и записи остаются доступны."
            return
        }
        // The stored flag is cleared before the refresh and set again by purchasePageOpened if it
        // fails or is cancelled, so a missed refresh is retried later.
        purchasePreferences.edit().putBoolean("pending", false).apply()
        purchaseRefresh = viewModelScope.launch {
            purchasesRefreshing = true
            try {
                subscriptionAccess.refresh(site.account, force = true)
                site.refreshAccess()
                updateSiteUi()
                // A message from the subscription state wins over the default text.
                notice = subscriptionAccess.state.value.message.ifBlank { "Баланс и абонемент обновлены. Чеки доступны в заказах на сайте." }
            } catch (error: CancellationException) {
                purchasePageOpened()
                throw error
            } catch (error: Exception) {
                purchasePageOpened()
                notice = "Не удалось обновить покупки. Используются сохранённые данные; повторите при наличии сети."
            } finally {
                purchasesRefreshing = false
            }
        }
    }

    fun disconnectSubscription() {
        execute {
            subscriptionAccess.disconnect()
            notice = "Подтверждение абонемента удалено с этого устройства. Записи и вход для ИИ не изменены."
        }
    }

    /**
     * Does nothing in the background, while locked, with no vault or in the demo vault. A pending
     * purchase return takes the place of the plain refresh.
     */
    private fun refreshSubscriptionInBackground() {
        if (!appForeground || appLocked || !vault.value.opened || vault.value.demo) return
        if (purchaseReturn.pending) {
            refreshPurchasesAfterReturn()
            return
        }
        viewModelScope.launch {
            // tick runs even offline; refresh needs the network.
            subscriptionAccess.tick()
            if (online()) subscriptionAccess.refresh(site.account)
        }
    }

    /**
     * A validated report that is not a reconnect is ignored. Every other report is logged with
     * network metrics, but only a reconnect restarts the catch-up work.
     */
    internal fun networkStateChanged(network: String, validated: Boolean) {
        val reconnected = networkRecovery.update(network, validated)
        if (validated && !reconnected) return
        Diagnostics.state(
            LogOperation.NETWORK,
            Diagnostics.networkMetrics(getApplication()) + (LogMetric.NETWORK_VALIDATED_EVENT to if (validated) 1L else 0L),
        )
        if (!reconnected) return
        // Clearing the scheduled ids lets transcription queue again after connectivity returns.
        scheduledAudio.clear()
        requestAutoSync(force = true)
        requestAutoTranscription()
        refreshSubscriptionInBackground()
        refreshNewsInBackground()
        requestUsageReport()
    }

    /**
     * Loading the site lifts the transcription suspension, so a vault opened after a lock can
     * transcribe again.
     */
    suspend fun loadSite() {
        site.load()
        transcriptionSuspended = false
        updateSiteUi()
        accountRefresh?.cancel()
        refreshSubscriptionInBackground()
        // The access refresh runs in its own job; its failures are swallowed and the loaded
        // account data stays.
        if (online() && site.account != null) {
            accountRefresh = viewModelScope.launch {
                runCatching {
                    site.refreshAccess()
                    updateSiteUi()
                }
            }
        }
    }

    /**
     * Copies the site account into the observable fields. It also resets support state when the
     * account changed and keeps the chosen providers inside what the account offers.
     */
    fun updateSiteUi() {
        siteEmail = site.account?.email
        siteMinutes = site.account?.minutes
        supportUserId?.let { if (it != site.account?.id) resetSupport() }
        siteAccess = site.account?.access ?: ProcessingAccess.yandex
        siteSyncAllowed = site.account?.textSyncEnabled
        siteWebJournalAllowed = site.account?.webJournalAllowed == true
        // Leaves the sync settings section once the web journal is no longer allowed.
        if (!siteWebJournalAllowed && settingsSection == "sync") settingsSection = null
        site.account?.let { account ->
            val configured = journalPreferences.processing(account.id, journalSettings)
            // A saved provider that is not offered falls back to the first offered one, or to
            // "yandex" when none is. For example, saved "openai" with offered ["yandex"] becomes
            // "yandex".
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
            // Transcript cleaning stays on only if the saved cleaner provider is still offered.
            journalSettings = configured.copy(
                cleanTranscript = configured.cleanTranscript && configured.cleanerProvider in textProviders,
                speechProvider = speechProvider,
                cleanerProvider = cleanerProvider,
                photoProvider = photoProvider
            )
        }
        siteBalanceText = site.account?.displayBalance() ?: "—"
        siteProcessingAvailable = site.account?.balance?.configured ?: true
        purchaseInfo = site.account?.purchaseInfo
        // Sync counts as enabled only when the site has it on and the account allows the web
        // journal.
        syncEnabled = site.enabled && siteWebJournalAllowed
        lastSync = site.lastSync
        syncConflicts = site.conflicts
        requestAutoTranscription()
        // An account that carries a subscription license is handed to subscription access, except
        // in the demo vault.
        site.account?.takeIf { !vault.value.demo && it.subscriptionLicense != null }?.let {
            viewModelScope.launch { subscriptionAccess.adoptExisting(it) }
        }
    }

    /**
     * A new login clears the auth-expired block and the throttle timestamp, so the next sync
     * request is not held back.
     */
    fun siteLogin(email: String, password: String) = execute(true) {
        site.login(email, password)
        transcriptionSuspended = false
        syncAuthExpired = false
        lastSuccessfulSyncAt = null
        updateSiteUi()
        notice = "Аккаунт подключён. Синхронизация текстов включается отдельно."
    }

    /**
     * Transcription work is cancelled and awaited before logout, so no job keeps running on the
     * old account.
     */
    fun siteLogout() = execute {
        cancelAutoTranscriptions()
        site.logout(); syncStatus = ""; updateSiteUi()
    }

    fun enableSync(value: Boolean) = execute(true) {
        site.setEnabled(value); syncStatus = ""; lastSuccessfulSyncAt = null; updateSiteUi()
    }

    /**
     * Ignored while a sync runs. It clears the 401 block so a manual attempt can check the login
     * again.
     */
    fun synchronize() {
        if (syncRunning) return
        syncAuthExpired = false
        // A manual sync is forced, so the 60-second throttle of automatic requests never drops it.
        requestAutoSync(force = true)
    }

    /**
     * Passes true for syncAfter and localChange, so a follow-up sync is queued after resolving.
     */
    fun resolveSync(conflict: SyncConflict, useRemote: Boolean) = execute(true, true) {
        site.resolve(conflict, useRemote); updateSiteUi()
    }

    fun restoreBeforeSync() = execute(true, true) {
        repository.restoreSyncBackup()
        notice = "Восстановлена последняя локальная копия. При включённой синхронизации изменения отправятся на сайт."
    }

    /**
     * Refused while locked or while a recording is active or being saved. A finished transcription
     * is left unchanged.
     */
    fun transcribe(meetingId: String, reflectionId: String) = execute {
        if (appLocked || RecordingService.state.value.active || RecordingService.state.value.saving) {
            error("Сначала завершите аудиозапись")
        }
        stopPlayback()
        // An item that already has an operation id keeps its own settings and defaults to "openai"
        // providers; a new one takes the current journal settings.
        repository.updateReflection(meetingId, reflectionId) { item ->
            if (item.transcriptionStatus == TranscriptionStatus.COMPLETE) return@updateReflection item
            item.copy(
                transcriptionStatus = TranscriptionStatus.QUEUED,
                transcriptionClean = item.transcriptionClean ?: journalSettings.cleanTranscript,
                keepAfterTranscription = if (item.operationId == null) journalSettings.keepAudioAfterTranscription else item.keepAfterTranscription,
                speechProvider = item.speechProvider
                    ?: if (item.operationId != null) "openai" else journalSettings.speechProvider,
                cleanerProvider = item.cleanerProvider
                    ?: if (item.operationId == null) journalSettings.cleanerProvider else "openai"
            )
        }
        // Forces requestAutoTranscription, which runs after execute succeeds, to queue the work
        // again.
        scheduledAudio.clear()
    }

    /**
     * Needs your own vault and a signed-in account. A finished recognition stays unchanged, and a
     * new job gets its operation id here.
     */
    fun recognizePhoto(meetingId: String, photoId: String) = execute {
        if (appLocked || vault.value.demo) error("Для распознавания выберите собственную рабочую папку")
        if (siteEmail == null) error("Войдите в аккаунт CalneRio в настройках")
        repository.updatePhoto(meetingId, photoId) { photo ->
            if (photo.ocrStatus == TranscriptionStatus.COMPLETE) return@updatePhoto photo
            val provider = photo.ocrProvider ?: if (photo.operationId != null) {
                "openai"
            } else {
                journalSettings.photoProvider
            }
            photo.copy(
                ocrStatus = TranscriptionStatus.QUEUED,
                operationId = photo.operationId ?: newId(),
                ocrProvider = provider
            )
        }
        scheduledAudio.clear()
        notice = "Фото сохранено в очереди распознавания. Результат дополнит текст встречи."
    }

    /**
     * Builds an unpriced observation draft from the chosen meetings of one client and hands it to
     * done; nothing is sent. Prices and model stay blank until quoteObservation fills them.
     */
    fun prepareObservation(
        client: String,
        ids: Set<String>,
        question: String,
        purpose: String = "analysis",
        done: (Observation) -> Unit
    ) = execute {
        repository.requireEntryCreation()
        val created = now()
        if (vault.value.demo) error("Выберите свою рабочую папку")
        // The question is limited to 8,000 bytes in UTF-8, not characters.
        require(question.isNotBlank() && question.toByteArray().size <= 8_000) { "Укажите вопрос: до 8 КБ текста" }
        require(ids.isNotEmpty()) { "Выберите хотя бы одну запись" }
        val selected = mutableListOf<Meeting>()
        var bytes = 0
        // Each meeting is loaded and checked in turn with progress reported. The first meeting
        // that belongs to another client, is deleted or holds an unfinished observation fails the
        // whole call.
        ids.forEachIndexed { index, id ->
            repository.reportProgress("Подготовка выбранных записей", index, ids.size)
            val meeting = repository.loadMeeting(id)
            require(meeting.clientId == client && !meeting.deleted) { "Выбранная запись недоступна" }
            require(meeting.observation == null || meeting.observation.status == TranscriptionStatus.COMPLETE) {
                "Выберите завершённые наблюдения"
            }
            // The byte total is checked after each meeting. Three meetings of 400,000 bytes fail
            // on the third, at 1,200,000 bytes.
            bytes += meeting.markdown.toByteArray().size
            require(bytes <= 1_000_000) {
                "Выбранная история больше 1 МБ. Выберите меньший период или сначала подготовьте сводки по частям. Тексты не отправлены."
            }
            selected += meeting
        }
        val materials = ObservationSelection.materials(selected)
        // The built materials plus the question must also fit within 1,000,000 bytes.
        require((materials + question).toByteArray().size <= 1_000_000) {
            "Выбранная история больше 1 МБ. Выберите меньший период или сначала подготовьте сводки по частям. Тексты не отправлены."
        }
        require(purpose == "analysis" || purpose == "summary")
        // A summary may only use source meetings, not earlier observations.
        if (purpose == "summary") {
            require(selected.all { it.observation == null }) {
                "Для новой сводки выберите исходные встречи и супервизии, без прежних ИИ-ответов"
            }
        }
        done(
            Observation(
                question = question.trim(),
                materials = materials,
                sources = selected.map {
                    ObservationSource(
                        it.id,
                        ObservationSelection.sourceLabel(it),
                        it.revision,
                        it.modifiedAt,
                        it.observation != null,
                        ObservationSelection.fingerprint(it)
                    )
                },
                createdAt = created,
                version = "",
                maxMinor = 0L,
                estimateCredits = "",
                maxCredits = "",
                model = "",
                purpose = purpose
            )
        )
    }

    /**
     * The quote is asked for the UTF-8 byte size of question plus materials; a changed provider or
     * an unsupported summary fails before anything is sent.
     */
    fun quoteObservation(draft: Observation, provider: String, done: (Observation) -> Unit) = execute {
        repository.requireEntryCreation()
        val quote =
            site.analysisQuote(
                (draft.question + draft.materials).toByteArray(Charsets.UTF_8).size,
                draft.purpose,
                provider
            )
        // An empty provider in the quote means the default one.
        val quotedProvider =
            quote.optString("provider").ifBlank { "openai" }
        // A quote for another provider than the one requested is refused, so the price shown
        // matches the chosen service.
        if (quotedProvider != provider) {
            throw IllegalStateException(
                "Сервис анализа изменился. Обновите API CalneRio. Тексты не отправлены."
            )
        }
        if (draft.purpose ==
            "summary" &&
            quote.optString("purpose") != "summary"
        ) {
            throw IllegalStateException(
                "Для свёртки требуется обновление мобильного API CalneRio. Записи не отправлены и кредиты не списаны."
            )
        }
        // The getters throw JSONException when a field is missing, and execute shows that as an
        // error.
        done(
            draft.copy(
                version = quote.getString("version"),
                maxMinor = quote.getLong("max_minor"),
                estimateCredits = quote.getString("estimate_credits"),
                maxCredits = quote.getString("max_credits"),
                model = quote.getString("model")
            )
        )
    }

    /**
     * Needs a signed-in own vault and a priced draft. It saves a new local-only meeting whose
     * observation is queued, then opens that meeting.
     */
    fun createObservation(
        client: String,
        draft: Observation,
        done: () -> Unit
    ) = execute {
        repository.requireEntryCreation()
        check(!vault.value.demo && siteEmail != null) { "Войдите в аккаунт CalneRio" }
        require(draft.maxMinor > 0 && draft.version.isNotBlank()) {
            "Сначала рассчитайте стоимость"
        }
        // Source meetings of this client that exist and carry no observation yet, in source order.
        val selected =
            draft.sources.mapNotNull { source ->
                vault.value.snapshot.meetings.firstOrNull {
                    // Sources that were deleted, moved or already have an observation are left
                    // out.
                    it.id == source.id && !it.deleted && it.clientId == client &&
                        it.observation == null
                }
            }
        val first = JournalPresentation.ordered(selected).firstOrNull()
        val dates = selected.map { it.date }.sorted()
        // The label counts all draft sources and spans the earliest to latest date of the sources
        // found. For example, sources dated 2 and 9 give "first — last" with those two dates.
        val materials =
            if (dates.isEmpty()) {
                ""
            } else {
                "Материалы: ${draft.sources.size} записей · " +
                    "${dates.first()} — ${dates.last()}"
            }
        val meeting =
            Meeting(
                clientId = client,
                syncStatus = SyncStatus.LOCAL_ONLY,
                observation =
                    draft.copy(
                        status = TranscriptionStatus.QUEUED
                    ),
                timelineAnchorId = first?.id,
                timelineAnchorDate = first?.date.orEmpty(),
                periodLabel = materials
            )
        // After saving, requestAutoTranscription queues the observation, because the scheduled set
        // is cleared below.
        repository.saveMeeting(meeting)
        scheduledAudio.clear()
        done()
        showMeeting(meeting)
    }

    fun saveObservationComment(id: String, text: String) = execute {
        repository.updateObservation(id, null) { it.copy(comment = text) }
        notice = "Комментарий сохранён"
    }

    /**
     * A finished observation stays as it is; others go back to the queue with the error cleared.
     */
    fun retryObservation(id: String) = execute {
        repository.updateObservation(id, null) {
            if (it.status == TranscriptionStatus.COMPLETE) it else
                it.copy(status = TranscriptionStatus.QUEUED, error = "")
        }
        scheduledAudio.clear()
    }

    // The override wins; otherwise the active network must be validated.
    private fun online(): Boolean =
        onlineOverride?.invoke() ?: runCatching {
            // Any exception from the connectivity service counts as offline.
            connectivity.getNetworkCapabilities(connectivity.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        }.getOrDefault(false)

    // Meeting id and job id of the first pending observation, reflection or photo recognition.
    private fun nextTranscription(): Pair<String, String>? =
        vault.value.snapshot.meetings.filter { !it.deleted }.firstNotNullOfOrNull { meeting ->
            meeting.observation
                ?.takeIf {
                    // For each live meeting, an active observation comes first, then queued or
                    // processing recordings, then photos; the first meeting with any of them wins.
                    // requestAutoTranscription only checks whether the result is null.
                    it.status in
                        listOf(
                            TranscriptionStatus.QUEUED,
                            TranscriptionStatus.PROCESSING
                        )
                }
                ?.let { meeting.id to it.operationId }
                ?: (
                    if (meeting.contentLoaded) {
                        // Loaded meetings are checked by reflection status; for unloaded ones the
                        // stored pending ids stand in.
                        meeting.reflections.filter {
                            it.transcriptionStatus == TranscriptionStatus.QUEUED ||
                                it.transcriptionStatus == TranscriptionStatus.PROCESSING
                        }.map { it.id }
                    } else {
                        meeting.pendingTranscriptionIds
                    }
                ).firstOrNull()?.let { meeting.id to it }
                    ?: meeting.photos.firstOrNull {
                        it.ocrStatus == TranscriptionStatus.QUEUED ||
                            it.ocrStatus == TranscriptionStatus.PROCESSING
                    }?.let { meeting.id to it.id }
        }

    /**
     * Runs only when not suspended, not already scheduling, with an opened vault, a signed-in
     * account, a network and at least one pending job.
     */
    internal fun requestAutoTranscription() {
        if (transcriptionSuspended) return
        if (transcriptionScheduling?.isActive == true) return
        val snapshot = vault.value
        if (!snapshot.opened || siteEmail == null || !online() || nextTranscription() == null) return
        transcriptionScheduling = viewModelScope.launch {
            val fingerprint = repository.vaultFingerprint()
            // Collects every queued or processing id across live meetings: recordings, photos and
            // observation operation ids.
            val queuedAudio = vault.value.snapshot.meetings.flatMap { meeting ->
                if (meeting.deleted) return@flatMap emptyList()
                val content = meeting.contentLoaded
                val audioFiles = if (content) {
                    meeting.reflections
                        .filter { it.transcriptionStatus == TranscriptionStatus.QUEUED || it.transcriptionStatus == TranscriptionStatus.PROCESSING }
                        .map { it.id }
                } else {
                    meeting.pendingTranscriptionIds
                }
                val photos = meeting.photos.filter { it.ocrStatus == TranscriptionStatus.QUEUED || it.ocrStatus == TranscriptionStatus.PROCESSING }.map { it.id }
                val observation = meeting.observation?.operationId?.takeIf {
                    meeting.observation?.status == TranscriptionStatus.QUEUED || meeting.observation?.status == TranscriptionStatus.PROCESSING
                }
                audioFiles + photos + listOfNotNull(observation)
            }
            // A different vault invalidates everything scheduled so far.
            if (scheduledVault != fingerprint) {
                // Ids from another vault must not suppress queuing in this one.
                scheduledAudio.clear()
                scheduledVault = fingerprint
            }
            // Work is queued only for new ids. With {a, b} scheduled, queued [a, b] queues
            // nothing, while [a, b, c] queues once and adds c.
            if (queuedAudio.any { it !in scheduledAudio }) {
                TranscriptionWork.enqueue(getApplication(), fingerprint)
                scheduledAudio += queuedAudio
            }
        }
    }

    /**
     * Suspends transcription before cancelling, so requests made while waiting cannot schedule new
     * work. It then waits until the work is cancelled.
     */
    internal suspend fun cancelAutoTranscriptions() {
        transcriptionSuspended = true
        transcriptionScheduling?.cancel()
        transcriptionScheduling = null
        scheduledVault = ""
        scheduledAudio.clear()
        TranscriptionWork.cancelAndAwait(getApplication())
        transcribingAudioId = null
        transcriptionStatus = ""
    }

    /**
     * Needs an opened, unlocked vault in the foreground, and at least one live meeting with
     * obsolete fields or a title that belongs to a live client.
     */
    private fun cleanObsoleteFields() {
        if (obsoleteFieldCleanup?.isActive == true) return
        val snapshot = vault.value
        if (!snapshot.opened || appLocked || !appForeground) return
        val markerCandidate = snapshot.snapshot.meetings.any { meeting ->
            !meeting.deleted &&
                (meeting.obsoleteFields || meeting.title.isNotBlank()) &&
                snapshot.snapshot.clients.any { it.id == meeting.clientId && !it.deleted }
        }
        if (!markerCandidate) return
        obsoleteFieldCleanup = viewModelScope.launch {
            try {
                repository.removeObsoleteMeetingFields()
                // The cleanup changes records, so a follow-up sync is requested; a follow-up
                // bypasses the throttle.
                requestAutoSync(followUp = true)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                error = "Не удалось очистить старые поля встречи: ${exception.message}. Тексты и аудио сохранены."
            }
        }
    }

    /**
     * Playback stops before the catalogue is rebuilt, and afterwards the journal opens and the
     * site state loads again.
     */
    fun rebuildCatalogue() = execute {
        stopPlayback()
        repository.rebuildCatalogue()
        goToJournal(); loadSite(); notice = "Рабочая папка перечитана. Каталог обновлён."
    }

    // Set when the site rejects the session (HTTP 401); automatic sync stays off while it is set.
    internal fun requestAutoSync(followUp: Boolean = false, force: Boolean = false) {
        // A follow-up leaves work pending even when no sync can start right now.
        if (followUp) syncPending = true
        // Any failed condition drops the request, but a follow-up has already set syncPending, so
        // the next allowed request bypasses the throttle.
        if (!siteWebJournalAllowed || !syncEnabled || siteEmail == null || !vault.value.opened ||
            appLocked || !appForeground || syncAuthExpired || syncConflicts.isNotEmpty()
        ) return
        val existing = autoSync
        // A follow-up during an active run sets syncRequested, so the loop runs once more after
        // the current exchange.
        if (existing?.isActive == true) {
            // Coalesce a follow-up into the run that is already active.
            if (followUp) syncRequested = true
            return
        }
        // Only plain automatic requests are throttled. With the last success at 100,000 ms and now
        // 130,000 ms, 30,000 < 60,000, so the request is dropped.
        if (!force && !followUp && !syncPending) {
            val now = SystemClock.elapsedRealtime()
            val last = lastSuccessfulSyncAt
            if (last != null && now - last < 60.seconds.inWholeMilliseconds) return
        }
        // The loop runs once per request and repeats while syncRequested is set again during a
        // run.
        syncRequested = true; autoSync = viewModelScope.launch {
            var advisoryRetries = 0
            try {
                while (syncRequested) {
                    // Waits 800 ms first, then in 300 ms steps while an action, cleanup or
                    // recording is running, so an exchange never overlaps local writes.
                    delay(800); while (busy || obsoleteFieldCleanup?.isActive == true || RecordingService.state.value.active || RecordingService.state.value.saving) delay(300)
                    // Conditions are checked again after waiting, because the app may have locked
                    // or sync been turned off.
                    if (!syncEnabled || !vault.value.opened || appLocked || !appForeground || syncConflicts.isNotEmpty()) break
                    // Flags are cleared before the exchange, so a follow-up arriving during it
                    // sets them again.
                    syncRequested = false; syncPending = false; syncRunning = true; syncStatus = "Синхронизация…"
                    try {
                        // updateSiteUi copies the new conflicts into syncConflicts, which decides
                        // the status and whether the conflict dialog opens.
                        site.sync(); updateSiteUi(); syncTimings = site.timings
                        // Only a conflict-free run starts the 60-second throttle.
                        if (syncConflicts.isEmpty()) lastSuccessfulSyncAt = SystemClock.elapsedRealtime()
                        conflictsVisible = syncConflicts.isNotEmpty()
                        syncStatus = if (syncConflicts.isEmpty()) "Изменения синхронизированы" else "Есть конфликт. Выберите нужную версию в настройках."
                    } catch (cancelled: CancellationException) { throw cancelled } catch (_: LocalChangesDuringSync) {
                        // Local records changed during the exchange: keep them pending and retry at most twice.
                        syncPending = true; if (++advisoryRetries <= 2) syncRequested = true else { syncStatus = "Записи менялись во время обмена. Локальные изменения сохранены; повторите синхронизацию позже."; break }
                    } catch (e: Exception) {
                        // Any other failure keeps the changes pending and ends the loop; status
                        // 401 also blocks further automatic sync.
                        syncPending = true; updateSiteUi(); syncAuthExpired = e is SiteException && e.status == 401
                        syncStatus = if (syncAuthExpired) "Для синхронизации войдите в аккаунт сайта снова. Локальные записи сохранены." else "Изменения сохранены на устройстве. Обмен не завершён: ${e.message ?: "нет соединения"}. Повторим при следующем входе или появлении сети."
                        break
                    } finally { syncRunning = false; if (!busy) repository.clearProgress() }
                }
            } finally { syncRunning = false }
        }
    }
    /**
     * Also clears timings and the throttle timestamp; lock, background locking and onCleared call
     * it.
     */
    internal fun cancelAutoSync() {
        autoSync?.cancel(); autoSync = null; syncRequested = false; syncStatus = ""; lastSuccessfulSyncAt = null; syncTimings = null
    }

    private fun currentScreen() = Triple(tab, clientId, meetingId)

    private fun applyScreen(target: Triple<Int, String?, String?>) {
        tab = target.first
        clientId = target.second
        meetingId = target.third
        canGoBack = navigationTrail.isNotEmpty()
    }

    /**
     * Pushes the current screen only when the target differs, so repeated taps on the same screen
     * add no trail entries.
     */
    internal fun navigate(target: Triple<Int, String?, String?>) {
        if (currentScreen() != target) navigationTrail.add(currentScreen())
        applyScreen(target)
    }

    /**
     * Resets queries, paging and the whole trail, and bumps the generation so pending deferred
     * loads do not navigate.
     */
    fun goToJournal() {
        navigationGeneration += 1
        navigationTrail.clear()
        stopPlayback()
        journalQuery = ""
        clientsQuery = ""
        journalPage = 0
        applyScreen(Triple(0, null, null))
    }

    /**
     * Only tabs 0 and 1 are allowed; settings has its own entry point.
     */
    fun showTab(index: Int) {
        require(index in 0 until 2)
        navigationGeneration += 1
        stopPlayback()
        navigate(Triple(index, null, null)) // a tab is always a top-level screen
    }

    /**
     * Settings is screen tab 2 with no client or meeting; pending recordings are re-read on entry.
     */
    fun showSettings() {
        settingsSection = null
        navigationGeneration += 1
        stopPlayback()
        navigate(Triple(2, null, null))
        refreshPending()
    }

    /**
     * Coming back lets jobs queue again and restarts sync, transcription, cleanup and subscription
     * checks.
     */
    fun showForeground() {
        appForeground = true
        refreshNewsInBackground()
        requestUsageReport()
        scheduledAudio.clear()
        Diagnostics.state(
            LogOperation.APP_START,
            mapOf(
                LogMetric.FOREGROUND to 1L,
                LogMetric.OPENED to if (vault.value.opened) 1L else 0L,
            ),
        )
        // Unlocking without a prompt requires an authenticated session and lockOnBackground off.
        if (sessionAuthenticated && !lockOnBackground && vault.value.opened) appLocked = false
        requestAutoSync()
        requestAutoTranscription()
        cleanObsoleteFields()
        refreshSubscriptionInBackground()
    }

    /**
     * The staged draft is written first, before the state that allows saving drafts changes.
     */
    fun hidePrivateContent() {
        flushEditorDraft()
        appForeground = false
        Diagnostics.state(
            LogOperation.APP_START,
            mapOf(
                LogMetric.FOREGROUND to 0L,
                LogMetric.BUSY to if (busy) 1L else 0L,
            ),
        )
        obsoleteFieldCleanup?.cancel()
        stopPlayback()
        // Locking happens only with lockOnBackground on and a vault open or remembered. Sync is
        // cancelled, and a new unlock is needed.
        if (lockOnBackground && (vault.value.opened || deviceSession.location != null)) {
            cancelAutoSync()
            appLocked = true
            sessionAuthenticated = false
        }
    }

    /**
     * appLocked follows foreground state, so an unlock that finishes while in the background still
     * leaves the app locked.
     */
    internal fun authenticated() {
        sessionAuthenticated = true
        appLocked = !appForeground
        authenticationMessage = null
        refreshPurchasesAfterReturn()
    }

    fun updateLockOnBackground(enabled: Boolean) {
        preferences.edit().putBoolean("lockOnBackground", enabled).apply()
        lockOnBackground = enabled
    }

    /**
     * With a vault already open it only marks the session authenticated. With no remembered
     * session it just unlocks to the folder screen; otherwise it resumes the remembered vault.
     */
    fun enterAuthenticated() = execute(true) {
        subscriptionAccess.load()
        if (vault.value.opened) {
            authenticated()
            refreshEditorDrafts()
            return@execute
        }
        if (!rememberUnlock || deviceSession.location == null) {
            appLocked = false
            return@execute
        }
        try {
            val application = getApplication<Application>()
            val location = requireNotNull(deviceSession.location)
            val demo = deviceSession.demo
            val store: ArchiveStore = if (demo) DemoArchiveStore(application) else {
                // A remembered non-demo location must match the selected folder; otherwise the
                // resume fails over to the password path.
                require(folderUri?.toString() == location)
                FolderArchiveStore(application, Uri.parse(location))
            }
            repository.resume(store, deviceSession, location, demo)
            activateBackupProfile()
            refreshPending()
            loadSite()
            authenticated()
        } catch (error: Exception) {
            // On any failure the remembered session is handled off the main thread, and the user
            // is asked to choose the folder and enter the password.
            withContext(Dispatchers.IO) { EnterAuthenticatedAction(this@MemoViewModel).execute() }
            notice = "Сохранённый вход недоступен. Выберите рабочую папку и введите её пароль."
            appLocked = false
        }
    }

    // Opens the vault with a password, restores the remembered session and
    // activates the backup profile for the opened folder.
    fun enterWithPassword(password: String) {
        // An opened vault only has the password checked. Otherwise the remembered demo or the
        // selected folder is opened without creating, and the session is remembered.
        execute(true) {
            subscriptionAccess.load()
            val chars = password.toCharArray()
            try {
                if (vault.value.opened) {
                    repository.verifyPassword(chars)
                } else {
                    val useDemo = deviceSession.demo && deviceSession.location != null
                    val store: ArchiveStore = if (useDemo) {
                        DemoArchiveStore(getApplication())
                    } else {
                        FolderArchiveStore(getApplication(), requireNotNull(folderUri))
                    }
                    repository.open(store, chars, create = false, demo = useDemo)
                    rememberOpened()
                }
                authenticated()
                refreshPending()
                loadSite()
                refreshEditorDrafts()
            } finally {
                // The password characters are zeroed whether opening succeeds or not.
                chars.fill('\u0000')
            }
        }
    }

    /**
     * Drafts and the backup profile are refreshed first; the session is stored only when
     * rememberUnlock is on.
     */
    internal suspend fun rememberOpened() {
        refreshEditorDrafts()
        activateBackupProfile()
        if (!rememberUnlock) return
        try {
            // The demo vault is remembered by a marker value; a folder vault by its URI string.
            val value = if (vault.value.demo) "demo" else requireNotNull(folderUri).toString()
            repository.rememberSession(deviceSession, value)
        } catch (ex: Exception) {
            notice = "Папка открыта, но сохранить вход не удалось. При следующем запуске потребуется пароль."
        }
    }

    /**
     * Runs only for an opened own vault with a selected folder. The vault fingerprint is decoded
     * from Base64 into lowercase hex, two characters per byte; for example, the byte 0x0A becomes
     * "0a".
     */
    private suspend fun activateBackupProfile() {
        if (!vault.value.opened || vault.value.demo) return
        val source = folderUri?.toString() ?: return
        try {
            val context = getApplication<Application>()
            val fingerprint = Base64.getDecoder()
                .decode(repository.vaultFingerprint())
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            // Activate the saved profile for this folder if it belongs to this vault and is not active yet.
            val selected: BackupConfig? = withContext(Dispatchers.IO) {
                // A saved profile for this folder is activated only when its fingerprint matches
                // this vault and another source is currently active, and only then is the backup
                // schedule set up again.
                val backupPreferences = BackupPreferences(context)
                backupPreferences.readForSource(source)
                    ?.takeIf { it.fingerprint == fingerprint && backupPreferences.read()?.source != source }
                    ?.also { backupPreferences.save(it) }
            }
            if (selected != null) {
                BackupSchedule.configure(context, selected)
            }
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            notice = "Папка открыта. Проверьте настройки резервирования: ${ex.message}"
        }
    }

    fun updateRememberUnlock(enabled: Boolean) {
        execute {
            updateRememberUnlock(enabled, this)
        }
    }

    /**
     * Cancels an earlier inspection and clears the known state before starting a new one.
     */
    private fun inspectFolder(uri: Uri) {
        folderInspection?.cancel()
        folderContainsArchive = null
        folderInspection = viewModelScope.launch {
            try {
                val contains = withContext(Dispatchers.IO) { folderContainsCheck(this@MemoViewModel, uri) }
                // Ignore the result if another folder was selected meanwhile.
                if (folderUri == uri) folderContainsArchive = contains
            } catch (cause: CancellationException) {
                throw cause
            } catch (e: Exception) {
                error = "Папка недоступна. Выберите её снова через системное окно Android."
            }
        }
    }

    /**
     * Refused while busy or while a vault is open. The persistable read and write permission is
     * taken before the folder is validated, so access survives restarts.
     */
    fun selectFolder(uri: Uri) {
        if (busy || vault.value.opened) {
            error = "Сначала закройте текущую рабочую папку"
            return
        }
        execute {
            try {
                subscriptionAccess.load()
                getApplication<Application>().contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
                repository.requireFolder(FolderArchiveStore(getApplication(), uri))
                folderUri = uri
                error = null
                notice = null
                preferences.edit().putString("uri", uri.toString()).apply()
                inspectFolder(uri)
            } catch (cause: IllegalStateException) {
                // A refusal from requireFolder goes to accessPrompt; any other failure shows the
                // folder error.
                accessPrompt = cause.message
            } catch (e: Exception) {
                error = "Не удалось сохранить доступ к папке. Выберите локальную папку с разрешением на запись."
            }
        }
    }

    /**
     * Requires a selected folder; the password characters are zeroed after the attempt.
     */
    fun open(password: String) = execute(true) {
        subscriptionAccess.load()
        val uri = folderUri ?: throw IllegalArgumentException("Сначала выберите папку")
        val chars = password.toCharArray()
        try {
            // create = true also opens a folder that already holds a header, so one button both
            // creates a new working folder and opens an existing one.
            repository.open(FolderArchiveStore(getApplication(), uri), chars, create = true)
            // Marks the folder as holding an archive because opening it with create set either
            // found or wrote one.
            authenticated()
            folderContainsArchive = true
            rememberOpened()
        } finally {
            chars.fill('\u0000')
        }
        refreshPending()
        loadSite()
        refreshEditorDrafts()
    }

    /**
     * The demo vault is created or opened with a fixed internal password and filled with demo
     * entries after authentication.
     */
    fun openDemo() = execute(true) {
        val chars = DEMO_PASSWORD.toCharArray()
        try {
            repository.open(
                target = DemoArchiveStore(getApplication()),
                password = chars,
                create = true,
                demo = true,
            )
        } finally {
            chars.fill('\u0000')
        }
        authenticated()
        repository.seedDemo()
        rememberOpened()
        refreshPending()
        loadSite()
    }

    /**
     * Refused during recording. Playback, sync and background jobs stop before the close runs
     * inside execute.
     */
    fun lock() {
        if (RecordingService.state.value.active || RecordingService.state.value.saving) {
            error = "Сначала завершите запись и дождитесь сохранения"
            return
        }
        accountRefresh?.cancel()
        accountRefresh = null
        stopPlayback()
        cancelAutoSync()
        obsoleteFieldCleanup?.cancel()
        journalPreviews?.cancel()
        folderInspection?.cancel()
        execute {
            // Transcription work is awaited before the repository closes, so no job reads from a
            // closed vault.
            cancelAutoTranscriptions()
            // Forgetting the device session is storage work, so it runs on the IO dispatcher.
            withContext(Dispatchers.IO) { lockForget(this@MemoViewModel) }
            // Navigation is reset before closing, so no screen refers to a closed vault.
            goToJournal()
            repository.close()
            site.clear()
            sessionAuthenticated = false
            appLocked = false
            draftWrite?.cancel()
            stagedDraft = null
            editorDrafts = emptyList()
            draftVault = ""
            draftStatus = ""
            settingsSection = null
            creditHistory = emptyList()
            backupReminder = false
            resetSupport()
            journalQuery = ""
            journalPage = 0
            pending = emptyList()
            siteEmail = null
            siteMinutes = null
            siteBalanceText = "—"
            siteProcessingAvailable = true
            syncEnabled = false
            syncConflicts = emptyList()
            lastSync = ""
        }
    }

    /**
     * Both saves count as local changes, so a follow-up sync is queued after success.
     */
    fun save(client: Client, done: () -> Unit) = execute(syncAfter = true, localChange = true) {
        repository.saveClient(client)
        done()
    }

    fun save(meeting: Meeting, done: () -> Unit) = execute(syncAfter = true, localChange = true) {
        repository.saveMeeting(meeting)
        done()
    }

    /**
     * The editor draft is removed only after the meeting is saved, so a failed save keeps it.
     */
    fun saveMeetingForm(meeting: Meeting, baseText: String, done: (Meeting) -> Unit) = execute(syncAfter = true, localChange = true) {
        val saved = repository.saveMeetingFromEditor(meeting, baseText)
        finishEditorDraft(meeting.id)
        checkBackupReminder()
        done(saved)
    }

    private suspend fun finishEditorDraft(id: String) {
        if (stagedDraft?.meeting?.id == id) {
            draftWrite?.cancel()
            stagedDraft = null
            draftStatus = ""
        }
        repository.deleteEditorDraft(id, draftVault)
        editorDrafts = editorDrafts.filterNot { it.meeting.id == id }
    }

    /**
     * The meeting is saved before recording starts, so the recording attaches to its saved id.
     */
    fun recordFromEditor(meeting: Meeting, baseText: String) = execute(syncAfter = true, localChange = true) {
        repository.requireEntryCreation(meeting.id)
        Diagnostics.state(LogOperation.AUDIO_EDITOR_RECORD)
        if (appLocked || RecordingService.state.value.active || RecordingService.state.value.saving) error("Сначала завершите аудиозапись")
        val saved = repository.saveMeetingFromEditor(meeting, baseText)
        startRecordingService(saved.id)
    }

    /**
     * Refused while locked or recording. Auto transcription needs both the setting and
     * canTranscribe.
     */
    fun importAudio(meetingId: String, uri: Uri) = execute {
        check(!appLocked && RecordingService.state.value.let { !it.active && !it.saving }) { "Сначала завершите аудиозапись" }
        stopPlayback()
        val prepared = AudioMedia.prepare(getApplication(), uri)
        // The prepared file is a temporary copy and is removed whatever the outcome
        try {
            val transcribe = journalSettings.autoTranscribe && canTranscribe
            repository.attachRecording(
                meetingId = meetingId,
                file = prepared.file,
                durationMs = prepared.durationMs,
                autoTranscribe = transcribe,
                clean = journalSettings.cleanTranscript,
                mimeType = prepared.mime,
                keepAudio = journalSettings.keepAudioAfterTranscription,
                speechProvider = journalSettings.speechProvider,
                cleanerProvider = journalSettings.cleanerProvider
            )
        } finally {
            prepared.file.delete()
        }
    }

    /**
     * The meeting is saved first and the reloaded meeting is passed to done; the temporary audio
     * copy is deleted in every case.
     */
    fun importAudioFromEditor(meeting: Meeting, baseText: String, uri: Uri, done: (Meeting) -> Unit) = execute(syncAfter = true, localChange = true) {
        repository.requireEntryCreation(meeting.id)
        check(!appLocked && RecordingService.state.value.let { !it.active && !it.saving }) { "Сначала завершите аудиозапись" }
        val prepared = AudioMedia.prepare(getApplication(), uri)
        try {
            val saved = repository.saveMeetingFromEditor(meeting, baseText)
            val transcribe = journalSettings.autoTranscribe && canTranscribe
            repository.attachRecording(
                meetingId = saved.id,
                file = prepared.file,
                durationMs = prepared.durationMs,
                autoTranscribe = transcribe,
                clean = journalSettings.cleanTranscript,
                mimeType = prepared.mime,
                keepAudio = journalSettings.keepAudioAfterTranscription,
                speechProvider = journalSettings.speechProvider,
                cleanerProvider = journalSettings.cleanerProvider
            )
            done(repository.loadMeeting(saved.id))
        } finally {
            prepared.file.delete()
        }
    }

    /**
     * Refused during recording. Password checking and deletion happen in the action object inside
     * execute.
     */
    fun deleteMeeting(id: String, password: String, done: () -> Unit) {
        if (RecordingService.state.value.active || RecordingService.state.value.saving) {
            error = "Сначала завершите запись"
            return
        }
        stopPlayback()
        execute(syncAfter = true, localChange = true) {
            DeleteMeetingAction(password, this, id, done).execute()
        }
    }

    fun deleteClient(id: String, password: String, done: () -> Unit) {
        if (RecordingService.state.value.active || RecordingService.state.value.saving) {
            error = "Сначала завершите запись"
            return
        }
        stopPlayback()
        execute(syncAfter = true, localChange = true) {
            DeleteClientAction(password, this, id, done).execute()
        }
    }

    fun deleteReflection(meeting: String, reflection: String, password: String, done: () -> Unit) {
        if (RecordingService.state.value.active || RecordingService.state.value.saving) {
            error = "Сначала завершите запись"
            return
        }
        stopPlayback()
        execute {
            DeleteReflectionAction(password, this, meeting, reflection, done).execute()
        }
    }

    /**
     * The share intent is built from decrypted audio and passed to launch; refused while locked or
     * recording.
     */
    fun shareAudio(meeting: Meeting, reflection: Reflection, launch: (Intent) -> Unit) = execute {
        check(!appLocked) { "Сначала войдите в приложение" }
        check(RecordingService.state.value.let { !it.active && !it.saving }) { "Сначала завершите запись" }
        launch(ShareFiles(getApplication()).audio(repository, meeting, reflection))
    }

    fun shareClientJournal(client: Client, ids: Set<String>, includeName: Boolean, launch: (Intent) -> Unit) = execute {
        check(!appLocked && vault.value.opened) { "Сначала войдите в приложение" }
        require(ids.isNotEmpty()) { "Выберите записи" }
        launch(ShareFiles(getApplication()).journal(repository, client.id, ids, includeName))
    }

    /**
     * Settings tab 2 maps to tab 0. An already loaded client opens at once; otherwise it is loaded
     * first, and if another navigation happened meanwhile, nothing moves.
     */
    fun showClient(id: String) {
        val generation = ++navigationGeneration
        val target = Triple(tab.takeIf { it != 2 } ?: 0, id, null)
        stopPlayback()
        if (vault.value.snapshot.clients.any { it.id == id && it.contentLoaded }) { navigate(target); return }
        execute {
            repository.loadClient(id)
            if (navigationGeneration == generation) navigate(target)
        }
    }
    /**
     * While busy, a different, unloaded meeting is ignored. Otherwise the meeting opens at once if
     * it and its client are loaded, or after loading both.
     */
    fun showMeeting(m: Meeting) {
        if (busy && currentScreen() != m.let { Triple(tab, it.clientId, it.id) }) {
            val loaded = vault.value.snapshot.meetings.firstOrNull { it.id == m.id && it.contentLoaded }
            if (loaded == null) return
        }
        val generation = ++navigationGeneration
        val target = Triple(tab.takeIf { it != 2 } ?: 0, m.clientId, m.id)
        stopPlayback()
        val meetingLoaded = vault.value.snapshot.meetings.any { it.id == m.id && it.contentLoaded }
        val ownerLoaded = vault.value.snapshot.clients.any { it.id == m.clientId && it.contentLoaded }
        if (meetingLoaded && ownerLoaded) { navigate(target); return }
        // While busy, it yields once and checks the generation again before handing off to
        // execute, which skips the call if an action still runs.
        if (busy) viewModelScope.launch {
            yield()
            if (navigationGeneration != generation) return@launch
            execute { showMeetingNavigate(this@MemoViewModel, m, generation, target) }
        }
        else execute {
            repository.loadClient(m.clientId)
            repository.loadMeeting(m.id)
            if (navigationGeneration == generation) navigate(target)
        }
    }
    fun withMeeting(id: String, ready: (Meeting) -> Unit) = execute { withMeeting(this, id, ready) }

    /**
     * [temporary] must be a "capture-" file in the cache "shared" directory.
     * It is deleted when the operation is rejected because another one is
     * running, and otherwise once the worker finishes or fails.
     */
    fun addPhotos(meetingId: String, uris: List<Uri>, temporary: File? = null) {
        // The temporary file must sit directly in the cache "shared" directory and start with
        // "capture-"; anything else throws before any work.
        require(temporary == null ||
            (temporary.canonicalFile.parentFile ==
                File(getApplication<Application>().cacheDir, "shared").canonicalFile &&
                temporary.name.startsWith("capture-")))
        // When busy, the temporary file is deleted right away, since execute would otherwise drop
        // the call without cleanup.
        if (busy) { temporary?.delete(); error = "Дождитесь завершения текущей операции"; return }
        execute {
            try {
                check(!appLocked && vault.value.opened) { "Сначала войдите в приложение" }
                // Photos are attached one by one with progress; the first failure stops the rest.
                uris.forEachIndexed { index, uri ->
                    repository.reportProgress("Добавление фотографий", index, uris.size)
                    repository.attachPhoto(meetingId, uri)
                }
            } finally {
                temporary?.delete()
            }
        }
    }

    /**
     * Builds the backup config from the vault fingerprint, working folder and a Base64 form of the
     * backup key. The raw key bytes are zeroed afterwards, also on failure.
     */
    fun configureBackup(config: BackupConfig, done: () -> Unit) = execute {
        val backupKey = repository.backupKey()
        try {
            val fingerprint = Base64.getDecoder().decode(repository.vaultFingerprint())
                .joinToString("") { "%02x".format(it) }
            val workingName = workingFolderName(folderPath)
            val source = requireNotNull(folderUri).toString()
            val key = Base64.getEncoder().encodeToString(backupKey)
            // The existing copy folder is reused only for the same source and vault fingerprint.
            val copyName = config.copyFolder.takeIf {
                // Otherwise a new copy folder name is derived from the working name, fingerprint
                // and source.
                config.source == source && config.fingerprint == fingerprint && validCopyFolder(it)
            } ?: copyFolderName(workingName, fingerprint, source)
            val updated = config.copy(
                source = source,
                key = key,
                fingerprint = fingerprint,
                sourceName = workingName,
                copyFolder = copyName,
            ).validate()
            // The config is stored off the main thread before the schedule is set up.
            withContext(Dispatchers.IO) { ConfigureBackupAction(this@MemoViewModel, updated).execute() }
            BackupSchedule.configure(getApplication(), updated)
            done()
            notice = "Резервирование настроено. Для проверки создайте первую копию сейчас."
        } finally {
            // Wipe the raw key bytes from memory.
            backupKey.fill(0)
        }
    }

    fun restoreCloudBackup(
        config: BackupConfig,
        name: String,
        password: String,
        uri: Uri,
        done: () -> Unit,
    ) = execute { restoreCloudBackup(password, this, uri, config, name, done) }

    fun deletePhoto(meetingId: String, photoId: String, password: String, done: () -> Unit) =
        execute { DeletePhotoAction(password, this, meetingId, photoId, done).execute() }

    /**
     * A new query always starts from the first page.
     */
    fun updateJournalQuery(value: String) {
        journalQuery = value
        journalPage = 0
    }

    /**
     * Any earlier preview load is cancelled. Only meetings whose preview is longer than 300
     * characters and whose content is not loaded are loaded, and only when more than 300
     * characters are wanted.
     */
    fun loadJournalPreviews(meetings: List<Meeting>, length: Int) {
        journalPreviews?.cancel()
        if (length <= 300 || appLocked || !vault.value.opened) return
        val touched = meetings.filter { !it.contentLoaded && it.preview.length > 300 }
        if (touched.isEmpty()) return
        journalPreviews = viewModelScope.launch { loadJournalPreviews(this@MemoViewModel, touched) }
    }

    /**
     * Skips an unknown or loaded client, and a stored preview when 300 characters are enough or
     * the preview is not longer than 300. For example, length 500 with a 400-character stored
     * preview loads the client.
     */
    suspend fun loadClientPreview(id: String, length: Int) {
        if (appLocked || !vault.value.opened) return
        val current = vault.value.snapshot.clients.firstOrNull { it.id == id } ?: return
        // Nothing to load when the stored preview already covers the requested length.
        if (current.contentLoaded || (current.previewAvailable && (length <= 300 || current.preview.length <= 300))) return
        try {
            repository.loadClient(id)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            this.error = error.message ?: "Не удалось загрузить описание клиента"
        }
    }

    /**
     * Ignored while busy. Bumping the generation stops deferred loads from navigating after the
     * user went back.
     */
    fun back() {
        if (busy) return
        navigationGeneration++
        stopPlayback()
        restorePreviousScreen()
    }

    /**
     * Entries for clients or meetings that no longer exist or were deleted are skipped; an empty
     * trail ends on the journal.
     */
    internal fun restorePreviousScreen() {
        val snapshot = vault.value.snapshot
        while (navigationTrail.isNotEmpty()) {
            val target = navigationTrail.removeAt(navigationTrail.lastIndex)
            if (target.second != null && snapshot.clients.none { it.id == target.second && !it.deleted }) continue
            if (target.third != null && snapshot.meetings.none { it.id == target.third && !it.deleted }) continue
            applyScreen(target)
            return
        }
        applyScreen(Triple(0, null, null))
    }

    /**
     * Ignored while busy or while another recording is active or saving.
     */
    fun record(id: String) {
        if (busy || RecordingService.state.value.active || RecordingService.state.value.saving) return
        startRecordingService(id)
    }

    /**
     * Throws when locked. The current journal settings travel as extras, so the service records
     * with the choices made at start; start failures show as an error.
     */
    private fun startRecordingService(id: String) {
        check(!appLocked) { "Сначала войдите в приложение" }
        stopPlayback()
        try {
            getApplication<Application>().startForegroundService(
                Intent(getApplication(), RecordingService::class.java)
                    .setAction(RecordingService.START)
                    .putExtra("meetingId", id)
                    .putExtra("autoTranscribe", journalSettings.autoTranscribe && canTranscribe)
                    .putExtra("cleanTranscript", journalSettings.cleanTranscript)
                    .putExtra("speechProvider", journalSettings.speechProvider)
                    .putExtra("cleanerProvider", journalSettings.cleanerProvider)
                    .putExtra("keepAudio", journalSettings.keepAudioAfterTranscription),
            )
        } catch (error: Exception) {
            this.error = "Не удалось начать запись: ${error.message}"
        }
    }

    /**
     * Sends a bare action to the recording service.
     */
    fun recordingAction(action: String) {
        getApplication<Application>().startService(
            Intent(getApplication(), RecordingService::class.java).setAction(action),
        )
    }

    /**
     * Tapping the playing item stops it. Playback is refused during recording, and an earlier
     * player is released first.
     */
    fun play(reflection: Reflection) {
        if (playingId == reflection.id) { stopPlayback(); return }
        if (RecordingService.state.value.active || RecordingService.state.value.saving) { error = "Сначала завершите запись"; return }
        stopPlayback()
        execute {
            val file = repository.audioForPlayback(reflection)
            playbackFile = file
            try {
                player = MediaPlayer().apply {
                    setDataSource(file.absolutePath)
                    prepare()
                    setOnCompletionListener { stopPlayback() }
                    setOnErrorListener { _, _, _ -> stopPlayback(); error = "Не удалось воспроизвести аудио"; true }
                    start()
                }
                // playingId is set only after start succeeds; any failure releases the player and
                // removes the temporary file before execute shows the error.
                playingId = reflection.id
            } catch (error: Exception) { stopPlayback(); throw error }
        }
    }

    /**
     * Safe to call with nothing playing; it also deletes the decrypted temporary file.
     */
    fun stopPlayback() {
        player?.release()
        player = null
        playbackFile?.delete()
        playbackFile = null
        playingId = null
    }

    fun refreshPending() {
        pending = RecordingService.pending(getApplication())
    }

    /**
     * The recording must belong to a live meeting in the opened vault. The pending item is deleted
     * only after it is attached.
     */
    fun recover(item: PendingAudio) = execute(work = {
                val active = RecordingService.state.value
                if (active.active || active.saving) error("Сначала завершите запись")
                if (!vault.value.snapshot.meetings.any { !it.deleted && it.id == item.meetingId })
                    error("Откройте рабочую папку, к которой относится запись")
                val durationMs = withContext(Dispatchers.IO) { recoverDuration(item) }
                repository.attachRecording(item.meetingId, item.file, durationMs, item.autoTranscribe, item.clean, keepAudio = item.keepAudio, speechProvider = item.speechProvider, cleanerProvider = item.cleanerProvider)
                withContext(Dispatchers.IO) { recoverDeleteItem(item) }
                refreshPending()
                notice = "Аудиорефлексия восстановлена"
            })

    /**
     * The file is written off the main thread as plain Markdown.
     */
    fun exportText(uri: Uri, meeting: Meeting) = execute(work = {
                withContext(Dispatchers.IO) {
                    exportTextWrite(this@MemoViewModel, uri, meeting)
                }
                notice = "Текст экспортирован в незашифрованный Markdown-файл"
            })

    // Runs one local action at a time, records diagnostics and starts follow-up work after success.
    private fun execute(syncAfter: Boolean = false, localChange: Boolean = false, work: suspend () -> Unit) {
        // A second call while busy is dropped silently, without an error.
        if (busy) return
        viewModelScope.launch {
            busy = true
            error = null
            val started = SystemClock.elapsedRealtime()
            val operation = Diagnostics.begin(LogOperation.LOCAL_ACTION)
            // Follow-up work below runs only when the action finished without an exception.
            var completed = false
            try {
                work()
                completed = true
                operation.metric(LogMetric.DIRECTORY_QUERIES, repository.directoryQueries.toLong())
                operation.finish()
            } catch (error: CancellationException) {
                operation.fail(error)
                throw error
            } catch (error: Exception) {
                operation.fail(error)
                this@MemoViewModel.error = error.message ?: "Не удалось выполнить действие"
            } finally {
                // Runs on success, failure and cancellation, so busy and progress never stay set.
                localOperationMs = SystemClock.elapsedRealtime() - started
                repository.clearProgress()
                busy = false
            }
            Diagnostics.state(
                LogOperation.LOCAL_ACTION,
                mapOf(
                    LogMetric.CLIENTS to vault.value.snapshot.clients.size.toLong(),
                    LogMetric.MEETINGS to vault.value.snapshot.meetings.size.toLong(),
                ),
            )
            // localChange is passed as followUp, so local edits bypass the throttle and mark sync
            // as pending.
            if (completed && syncAfter) requestAutoSync(localChange)
            if (completed) requestAutoTranscription()
            if (completed) cleanObsoleteFields()
            if (completed) requestUsageReport()
        }
    }

    /**
     * Stops reporting, previews, sync and cleanup, unregisters the network callback and releases
     * playback before the scope ends.
     */
    override fun onCleared() {
        usageApi.cancel()
        usageJob?.cancel()
        journalPreviews?.cancel()
        cancelAutoSync()
        obsoleteFieldCleanup?.cancel()
        // Ошибку снятия callback игнорируем.
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        stopPlayback()
        super.onCleared()
    }

    /**
     * Used only by openDemo to open the demo store.
     */
    private companion object {
        const val DEMO_PASSWORD = "calnerio-demo-only"
    }
}
