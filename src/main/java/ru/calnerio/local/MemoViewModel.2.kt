package ru.calnerio.local

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.calnerio.local.analytics.UsageApi
import ru.calnerio.local.analytics.UsageTelemetry
import ru.calnerio.local.audio.TranscriptionWork
import ru.calnerio.local.domain.PurchaseReturnGate
import ru.calnerio.local.domain.newId
import ru.calnerio.local.network.NetworkRecoveryGate
import ru.calnerio.local.network.NewsAccess
import ru.calnerio.local.network.NewsGateway
import ru.calnerio.local.network.NewsView
import ru.calnerio.local.network.ProcessingAccess
import ru.calnerio.local.network.SiteCredentials
import ru.calnerio.local.network.SiteGateway
import ru.calnerio.local.network.SiteIntegration
import ru.calnerio.local.network.SubscriptionAccess
import ru.calnerio.local.network.SubscriptionView
import ru.calnerio.local.storage.DeviceSession
import ru.calnerio.local.storage.JournalPreferences
import ru.calnerio.local.storage.NewsStore
import ru.calnerio.local.storage.SubscriptionStore
import ru.calnerio.local.storage.VaultState
import ru.calnerio.local.storage.WorkProgress
import ru.calnerio.local.storage.WorkingFolderAccess

class MemoViewModel(
    app: Application,
    gateway: SiteGateway = SiteGateway(),
    private val listenForNetwork: Boolean = true,
    private val onlineOverride: (() -> Boolean)? = null,
    newsGateway: NewsGateway = NewsGateway(),
) : AndroidViewModel(app) {
    val repository = (app as MemoApplication).repository
    val vault: StateFlow<VaultState> = repository.state
    val progress: StateFlow<WorkProgress?> = repository.progress
    private val newsAccess = NewsAccess(
        evidence = NewsStore(app),
        gateway = newsGateway,
        clock = { System.currentTimeMillis() },
        fallback = ::newsAccessFallback,
    )
    var news by mutableStateOf(NewsView())
    var newsVisible by mutableStateOf(false)
    private val usage = UsageTelemetry.stats
    internal val usageApi = UsageApi()
    var activityNoticeSeen by mutableStateOf(usage?.noticeSeen == true)
        private set
    var settingsSection by mutableStateOf<SettingsPlacement?>(null)
    var creditHistory by mutableStateOf<List<ProcessingHistoryGroup>>(emptyList())
    var editorDrafts by mutableStateOf<List<Pair<String, Int>>>(emptyList())
    var draftStatus by mutableStateOf("")
    private var backupReminder by mutableStateOf(false)
    private var draftVault = ""
    var creditHistoryCurrency by mutableStateOf("RUB")
    private val supportApi = gateway
    internal val supportStore = SiteCredentials(app)
    private var supportRequest = newId()
    var supportPeer by mutableStateOf<com.calnerio.crm.SupportPeer?>(null)
    var supportContacts by mutableStateOf<List<com.calnerio.crm.SupportPeer>>(emptyList())
    var supportContactsBusy by mutableStateOf(false)
    var supportContactsMore by mutableStateOf(false)
    var supportContactsPage by mutableIntStateOf(1)
    var supportMessages by mutableStateOf<List<com.calnerio.crm.SupportMessage>>(emptyList())
    var supportDraft by mutableStateOf("")
    var supportBusy by mutableStateOf(false)
    var supportSending by mutableStateOf(false)
    var supportError by mutableStateOf<String?>(null)
    var supportMore by mutableStateOf(false)
    private var scheduledVault = ""
    private val scheduledAudio = mutableSetOf<String>()
    var transcribingAudioId by mutableStateOf<String?>(null)
    var transcriptionStatus by mutableStateOf("")
    private val journalPreferences = JournalPreferences(app)
    var journalSettings by mutableStateOf(journalPreferences.read())
    internal val site = SiteIntegration(repository, SiteCredentials(app), gateway = gateway)
    internal val subscriptionAccess = SubscriptionAccess(
        store = SubscriptionStore(app),
        gateway = gateway,
        clock = {
            SubscriptionClockSample(System.currentTimeMillis(), walltimeTrusted(app))
        },
    )
    var subscription by mutableStateOf(SubscriptionView())
    internal val workingFolderAccess = WorkingFolderAccess(app, subscriptionAccess::hasSubscription)
    var accessPrompt by mutableStateOf<ProtectedAccess?>(null)
    private val purchasePreferences = app.getSharedPreferences("purchase-return", Context.MODE_PRIVATE)
    /**
     * The pending flag is read once here, and later changes go through the gate.
     */
    private val purchaseReturn = PurchaseReturnGate(purchasePreferences.getBoolean("pending", false))
    var purchasesRefreshing by mutableStateOf(false)
    var purchaseInfo by mutableStateOf<PurchaseInfoView?>(null)
    var syncTimings by mutableStateOf<SyncTimingState?>(null)
    var syncRunning by mutableStateOf(false)
    var syncStatus by mutableStateOf("")
    var localOperationMs by mutableLongStateOf(0L)
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private val networkRecovery = NetworkRecoveryGate()
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {
            // Only a validated network counts as connected. A network that reports no validation
            // is passed on as disconnected.
            val connected = capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            )
            // Callbacks arrive off the main thread. Launching in viewModelScope moves state
            // changes onto the main dispatcher.
            viewModelScope.launch { networkCapabilitiesChanged(network, connected) }
        }

        override fun onLost(network: Network) {
            viewModelScope.launch { networkLost(network) }
        }
    }
    var siteEmail by mutableStateOf<String?>(null)
    var siteMinutes by mutableStateOf<Int?>(null)
    /**
     * An em dash is shown until the site balance is loaded.
     */
    var siteBalanceText by mutableStateOf("\u2014")
    var siteProcessingAvailable by mutableStateOf(true)
    var siteAccess by mutableStateOf(ProcessingAccess.yandex)
    var siteSyncAllowed by mutableStateOf<Boolean?>(null)
    var siteWebJournalAllowed by mutableStateOf(false)
    var syncEnabled by mutableStateOf(false)
    var lastSync by mutableStateOf("")
    internal var syncConflicts by mutableStateOf<List<SyncConflict>>(emptyList())
    var conflictsVisible by mutableStateOf(false)
    var tab by mutableIntStateOf(0)
    var journalQuery by mutableStateOf("")
    var clientsQuery by mutableStateOf("")
    var journalPage by mutableIntStateOf(0)
    var clientId by mutableStateOf<String?>(null)
    var meetingId by mutableStateOf<String?>(null)
    private val navigationTrail = mutableListOf<Triple<Int, String?, String?>>()
    var canGoBack by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var playingId by mutableStateOf<String?>(null)
    internal var pending by mutableStateOf<List<PendingOperation>>(emptyList())
    private val preferences = app.getSharedPreferences("archive-location", Context.MODE_PRIVATE)
    internal val deviceSession = DeviceSession(app)
    /**
     * Starts locked when a vault is already open or the device session still holds a location.
     */
    private var appLocked by mutableStateOf(
        repository.state.value.opened
            || deviceSession.location != null,
    )
    var authenticationMessage by mutableStateOf<String?>(null)
    var appForeground by mutableStateOf(false)
    private var lockOnBackground by mutableStateOf(
        preferences.getBoolean("lockOnBackground", false),
    )
    var rememberUnlock by mutableStateOf(
        preferences.getBoolean("rememberUnlock", true),
    )
    /**
     * The folder is stored as a string under "uri" and stays null until one has been chosen.
     */
    var folderUri: Uri? by mutableStateOf(preferences.getString("uri", null)?.let(Uri::parse))
        private set
    internal var folderContainsArchive by mutableStateOf<Boolean?>(null)

    init {
        // Usage reporting is allowed only once the activity notice has been seen. A null usage
        // object counts as not seen.
        usageApi.setAllowed(activityNoticeSeen)
        viewModelScope.launch { newsAccess.state.collect(::publishNews) }
        viewModelScope.launch { newsAccess.load() }
        // The repository receives a function reference, so each call reads the current
        // subscription state rather than a snapshot.
        repository.hasSubscription = subscriptionAccess::hasSubscription
        repository.workingFolderAccess = workingFolderAccess
        viewModelScope.launch { subscriptionAccess.state.collect(::publishSubscription) }
        // The folder is remembered only after subscriptionAccess.load() returns. A failure in
        // remember is caught so it cannot end this coroutine.
        viewModelScope.launch {
            subscriptionAccess.load()
            if (vault.value.opened && !vault.value.demo) {
                // Remember the selected working folder for the opened vault.
                runCatching {
                    workingFolderAccess.remember(repository.vaultFingerprint(), folderUri?.toString())
                }
            }
        }
        // The first pass runs after one minute, not at start. The initial loads above cover
        // startup. The loop then repeats every 60 seconds until viewModelScope is cancelled.
        viewModelScope.launch {
            while (true) {
                delay(60_000)
                refreshSubscriptionInBackground()
                refreshNewsInBackground()
                requestUsageReport()
            }
        }
        // The stored folder is inspected only when no vault is open at construction.
        if (!vault.value.opened) folderUri?.let(::inspectFolder)
        if (listenForNetwork) {
            // A failed registration is swallowed. The model then runs without network change
            // updates.
            runCatching { connectivity.registerDefaultNetworkCallback(networkCallback) }
        }
        viewModelScope.launch {
            vault.collect {
                // The demo check runs before the when, so an opened demo vault only clears the
                // access prompt. It skips everything in the Opened branch: purchase-return unlock,
                // folder remembering, pending decode and site loads.
                if (it is VaultState.Opened && it.demo) {
                    accessPrompt = null
                } else when (it) {
                    is VaultState.Opened -> {
                        purchaseReturn.unlocked()
                        workingFolderAccess.rememberIfSubscribed(repository.vaultFingerprint(), folderUri?.toString())
                        folderContainsArchive = true
                        pending = JournalOperations.decode(it.payload.protectedState)
                        // The credit is confirmed under the key "sync:" followed by the
                        // fingerprint, with the remaining amount carried in the payload.
                        it.payload.graduatedCredit?.let { (fingerprint, remaining) ->
                            site.creditConfirmed("sync:$fingerprint", remaining)
                        }
                        loadSiteBalance()
                        loadSiteState()
                        loadCreditHistory()
                    }
                    is VaultState.Found -> {
                        purchaseReturn.unlocked()
                        pending = emptyList()
                        siteEmail = null
                        siteMinutes = null
                        siteSyncAllowed = null
                        siteWebJournalAllowed = false
                        folderContainsArchive = true
                    }
                    is VaultState.Empty -> {
                        purchaseReturn.unlocked()
                        pending = emptyList()
                        siteEmail = null
                        siteMinutes = null
                        siteSyncAllowed = null
                        siteWebJournalAllowed = false
                        folderContainsArchive = false
                    }
                    // Absent clears more than Found or Empty do. It also drops credit history,
                    // scheduled transcription work and the device session location, and writes the
                    // current rememberUnlock choice into the session.
                    VaultState.Absent -> {
                        purchaseReturn.vaultAbsent()
                        pending = emptyList()
                        creditHistory = emptyList()
                        scheduledVault = ""
                        scheduledAudio.clear()
                        transcribingAudioId = null
                        transcriptionStatus = ""
                        deviceSession.location = null
                        deviceSession.rememberUnlock = rememberUnlock
                        siteEmail = null
                        siteMinutes = null
                        siteSyncAllowed = null
                        siteWebJournalAllowed = false
                        folderContainsArchive = false
                    }
                }
            }
        }
        viewModelScope.launch {
            // The baseline starts at the current completed count, so work already finished when
            // collection begins does not trigger enrichment. Only a rise does. For example, 2 then
            // 3 schedules once, while a drop from 3 to 0 only resets the baseline.
            var previous = TranscriptionWork.state.value.completed
            TranscriptionWork.state.collect { work ->
                transcribingAudioId = work.meetingId
                // Empty when no meeting is being transcribed. The duration is null when the work
                // has no audio id.
                transcriptionStatus = if (work.meetingId == null) "" else transcriptionStatusText(
                    work.audioId?.let(repository::durationFor),
                    work.completed,
                    work.meetingTotal,
                    work.progress,
                )
                if (work.completed > previous) {
                    scheduleEnrichment(repository.enrichmentStatus().first, 0L)
                }
                previous = work.completed
            }
        }
    }

}
