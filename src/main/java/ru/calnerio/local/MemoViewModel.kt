package ru.calnerio.local

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import ru.calnerio.local.analytics.UsageApi
import ru.calnerio.local.analytics.UsageStats
import ru.calnerio.local.domain.PurchaseReturnGate
import ru.calnerio.local.network.NetworkRecoveryGate
import ru.calnerio.local.network.NewsAccess
import ru.calnerio.local.network.SiteCredentials
import ru.calnerio.local.network.SiteGateway
import ru.calnerio.local.network.SiteIntegration
import ru.calnerio.local.network.SubscriptionAccess
import ru.calnerio.local.storage.DeviceSession
import ru.calnerio.local.storage.EditorDraft
import ru.calnerio.local.storage.JournalPreferences
import ru.calnerio.local.storage.SyncConflict
import ru.calnerio.local.storage.VaultRepository
import ru.calnerio.local.storage.VaultState
import ru.calnerio.local.storage.WorkProgress
import ru.calnerio.local.storage.WorkingFolderAccess

class MemoViewModel @JvmOverloads constructor(
    application: Application,
    private val listenForNetwork: Boolean = true,
    private val onlineOverride: (() -> Boolean)? = null,
) : AndroidViewModel(application) {
    private var accountRefresh: Job? = null
    private var autoSync: Job? = null
    private var draftWrite: Job? = null
    private var folderInspection: Job? = null
    private var journalPreviews: Job? = null
    private var lastSuccessfulSyncAt: Long? = null
    private var navigationGeneration = 0L
    private var obsoleteFieldCleanup: Job? = null
    private var playbackFile: File? = null
    private var player: MediaPlayer? = null
    private var purchaseRefresh: Job? = null
    private var stagedDraft: EditorDraft? = null
    private var supportAccount: String? = null
    private var supportContactsJob: Job? = null
    private var supportDraftWrite: Job? = null
    private var supportJob: Job? = null
    private var supportUserId: String? = null
    private var syncAuthExpired = false
    private var syncPending = false
    private var syncRequested = false
    private var transcriptionScheduling: Job? = null
    private var transcriptionSuspended = false
    private var usageJob: Job? = null
    /**
     * Vault and progress are exposed as the repository's own flows, so this class keeps no
     * separate copy.
     */
    private val repository = VaultRepository(application)
    val vault: StateFlow<VaultState> = repository.state
    val progress: StateFlow<WorkProgress> = repository.progress
    private val newsAccess = NewsAccess(application)
    private var news by mutableStateOf<NewsArticle?>(null)
    private var newsVisible by mutableStateOf(false)
    val usage = UsageStats(application)
    val usageApi = UsageApi(BuildConfig.USAGE_BASE_URL, usage)
    private var activityNoticeSeen by mutableStateOf(false)
    private var settingsSection by mutableStateOf<SettingsSection?>(null)
    private var creditHistory by mutableStateOf<List<CreditTransaction>>(emptyList())
    private var editorDrafts by mutableStateOf<Map<String, EditorDraft>>(emptyMap())
    private var draftStatus by mutableStateOf<String?>(null)
    private var backupReminder by mutableStateOf<BackupReminder?>(null)
    private var draftVault: String? = null
    private var creditHistoryCurrency by mutableStateOf("USD")
    private val supportApi = SiteGateway(BuildConfig.SITE_BASE_URL)
    /**
     * Site credentials use their own private preferences file, apart from the app-state and
     * purchase-recovery files.
     */
    val supportStore = SiteCredentials(
        application.getSharedPreferences("memo_site_secure", Context.MODE_PRIVATE),
        supportApi,
    )
    private var supportRequest: String? = null
    private var supportPeer by mutableStateOf<String?>(null)
    private var supportContacts by mutableStateOf<List<SupportContact>>(emptyList())
    private var supportContactsBusy by mutableStateOf(false)
    private var supportContactsMore by mutableStateOf(false)
    private var supportContactsPage by mutableIntStateOf(0)
    private var supportMessages by mutableStateOf<List<SupportMessage>>(emptyList())
    private var supportDraft by mutableStateOf("")
    private var supportBusy by mutableStateOf(false)
    private var supportSending by mutableStateOf(false)
    private var supportError by mutableStateOf<String?>(null)
    private var supportMore by mutableStateOf(false)
    private var scheduledVault: String? = null
    private val scheduledAudio = mutableSetOf<String>()
    private var transcribingAudioId by mutableStateOf<String?>(null)
    private var transcriptionStatus by mutableStateOf<String?>(null)
    private val journalPreferences = JournalPreferences(application)
    /**
     * Settings are read once at construction. Later writes to the preferences are not seen here
     * unless this state is reassigned.
     */
    private var journalSettings by mutableStateOf(journalPreferences.load())
    val site = SiteIntegration(application)
    val subscriptionAccess = SubscriptionAccess(application, BuildConfig.SITE_BASE_URL, BuildConfig.USAGE_BASE_URL)
    /**
     * This is a snapshot taken at construction. It does not follow later changes inside
     * subscriptionAccess by itself.
     */
    private var subscription by mutableStateOf(subscriptionAccess.current())
    val workingFolderAccess = WorkingFolderAccess(application)
    private var accessPrompt by mutableStateOf<AccessPrompt?>(null)
    private val purchasePreferences = application.getSharedPreferences(
        "memo_purchase_recovery",
        Application.MODE_PRIVATE,
    )
    private val purchaseReturn = PurchaseReturnGate(BuildConfig.PURCHASE_RETURN_DELAY_MS)
    /**
     * The flag is read back from disk so a pending purchase refresh outlives process death. It is
     * false when the key was never written.
     */
    private var purchasesRefreshing by mutableStateOf(
        purchasePreferences.getBoolean("refresh_pending", false),
    )
    private var purchaseInfo by mutableStateOf<AppPurchase?>(null)
    private var syncTimings by mutableStateOf(emptyList<SyncStepReport>())
    private var syncRunning by mutableStateOf(false)
    private var syncStatus by mutableStateOf("")
    private var localOperationMs by mutableLongStateOf(0)
    /**
     * The cast throws during construction if the system returns no connectivity service.
     */
    private val connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE)
        as ConnectivityManager
    /**
     * The gate is built with true when the build enables at least one of automatic sync, analytics
     * or accounts. With all three off it gets false.
     */
    private val networkRecovery = NetworkRecoveryGate(
        BuildConfig.AUTOMATIC_SYNC_ENABLED ||
            BuildConfig.ANALYTICS_ENABLED ||
            BuildConfig.ACCOUNTS_ENABLED,
    )
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The gate's answer decides whether this network event starts an authenticated sync.
            // When it returns false, nothing is started.
            if (networkRecovery.shouldSync(true)) prepareAuthenticatedSync()
        }

        // The result is discarded; the call is made only so the gate records that a network went
        // away.
        override fun onLost(network: Network) {
            networkRecovery.shouldSync(false)
        }
    }
    private var siteEmail by mutableStateOf("")
    private var siteMinutes by mutableStateOf(0L)
    private var siteBalanceText by mutableStateOf<String?>(null)
    private var siteProcessingAvailable by mutableStateOf(true)
    private var siteAccess by mutableStateOf(SiteAccess.ABSENT)
    private var siteSyncAllowed by mutableStateOf(false)
    private var siteWebJournalAllowed by mutableStateOf(false)
    private var syncEnabled by mutableStateOf(true)
    private var lastSync by mutableStateOf(0L)
    private var syncConflicts by mutableStateOf<List<SyncConflict>>(emptyList())
    private var conflictsVisible by mutableStateOf(false)
    private var tab by mutableIntStateOf(0)
    private var journalQuery by mutableStateOf("")
    private var clientsQuery by mutableStateOf("")
    private var journalPage by mutableIntStateOf(0)
    private var clientId by mutableStateOf<String?>(null)
    private var meetingId by mutableStateOf<String?>(null)
    /**
     * Entries have the same shape as tab, clientId and meetingId. A plain ArrayList is not
     * observed by Compose, so canGoBack has to be updated by hand whenever the trail changes.
     */
    private val navigationTrail = ArrayList<Triple<Int, String?, String?>>()
    private var canGoBack by mutableStateOf(false)
    private var busy by mutableStateOf(false)
    private var error by mutableStateOf<String?>(null)
    private var notice by mutableStateOf<String?>(null)
    private var playingId by mutableStateOf<String?>(null)
    private var pending by mutableStateOf<PendingAction?>(null)
    private val preferences = application.getSharedPreferences("memo_local_app_state", Context.MODE_PRIVATE)
    private val deviceSession = DeviceSession(application)
    /**
     * The lock state is restored from disk, so a locked app comes back locked after a restart.
     */
    private var appLocked by mutableStateOf(preferences.getBoolean("app_locked", false))
    private var authenticationMessage by mutableStateOf<String?>(null)
    private var appForeground by mutableStateOf(true)
    /**
     * This is a plain field rather than Compose state, so changing it alone never triggers
     * recomposition.
     */
    private var sessionAuthenticated = false
    /**
     * An unset preference means locking on background is enabled.
     */
    private var lockOnBackground by mutableStateOf(preferences.getBoolean("lock_on_background", true))
    private var rememberUnlock by mutableStateOf(deviceSession.remembered())
    private var folderUri by mutableStateOf<String?>(null)
    private var folderContainsArchive by mutableStateOf(false)
}
