package ru.calnerio.local

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import ru.calnerio.local.audio.PendingAudio
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogMetric
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.network.SubscriptionAccess
import ru.calnerio.local.storage.ArchiveStore
import ru.calnerio.local.storage.DemoArchiveStore
import ru.calnerio.local.storage.DeviceSession
import ru.calnerio.local.storage.FolderArchiveStore
import ru.calnerio.local.storage.VaultRepository
import ru.calnerio.local.storage.VaultState
import ru.calnerio.local.storage.folderDisplayPath

class MemoViewModel(application: Application) : AndroidViewModel(application) {
    internal var navigationGeneration = 0L
    internal var obsoleteFieldCleanup: Job? = null

    val repository = VaultRepository(application)
    val vault: StateFlow<VaultState> = repository.state

    private val scheduledAudio = mutableSetOf<String>()

    internal val subscriptionAccess: SubscriptionAccess

    var meetingId by mutableStateOf<String?>(null)

    // Screens visited before the current one, most recent last.
    private val navigationTrail = mutableListOf<Triple<Int, String?, String?>>()
    var canGoBack by mutableStateOf(false)
        private set

    private fun currentScreen() = Triple(tab, clientId, meetingId)

    private fun applyScreen(target: Triple<Int, String?, String?>) {
        tab = target.first
        clientId = target.second
        meetingId = target.third
        // Back is offered exactly while the trail holds at least one earlier screen.
        canGoBack = navigationTrail.isNotEmpty()
    }

    internal fun navigate(target: Triple<Int, String?, String?>) {
        // Pushes the current screen only when the target differs, so reopening the same screen
        // adds no duplicate back step.
        if (currentScreen() != target) navigationTrail.add(currentScreen())
        applyScreen(target)
    }

    fun goToJournal() {
        navigationGeneration += 1
        // The journal is a root: the trail is cleared here, so back stays disabled until the next
        // navigate.
        navigationTrail.clear()
        stopPlayback()
        journalQuery = ""
        clientsQuery = ""
        journalPage = 0
        applyScreen(Triple(0, null, null))
    }

    fun showTab(index: Int) {
        // Only tabs 0 and 1 are accepted; screen 2 is settings and is opened through showSettings.
        require(index in 0 until 2)
        navigationGeneration += 1
        stopPlayback()
        navigate(Triple(index, null, null)) // a tab is always a top-level screen
    }

    fun showSettings() {
        settingsSection = null
        navigationGeneration += 1
        stopPlayback()
        navigate(Triple(2, null, null))
        refreshPending()
    }

    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var playingId by mutableStateOf<String?>(null)
        private set
    var pending by mutableStateOf<List<PendingAudio>>(emptyList())
        private set

    internal val preferences: SharedPreferences
    internal val deviceSession: DeviceSession

    private var sessionAuthenticated = false
    var appLocked by mutableStateOf(false)
        private set
    var authenticationMessage by mutableStateOf<String?>(null)
    private var appForeground by mutableStateOf(true)
    val inForeground: Boolean get() = appForeground
    var lockOnBackground by mutableStateOf(true)
        private set

    var rememberUnlock by mutableStateOf(false)
        internal set

    val folderPath: String get() = folderUri?.let(::folderDisplayPath) ?: ""

    var folderUri by mutableStateOf<Uri?>(null)
        internal set

    var folderContainsArchive by mutableStateOf<Boolean?>(null)
        internal set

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
        // Skips the lock screen only when this session already authenticated, lock-on-background
        // is off and the vault is still open; otherwise appLocked keeps its value.
        if (sessionAuthenticated && !lockOnBackground && vault.value.opened) appLocked = false
        requestAutoSync()
        requestAutoTranscription()
        cleanObsoleteFields()
        refreshSubscriptionInBackground()
    }

    fun hidePrivateContent() {
        // The editor draft is flushed before the app is marked background and possibly locked.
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
        // Locks only when there is something to protect: an open vault or a remembered session
        // location.
        if (lockOnBackground && (vault.value.opened || deviceSession.location != null)) {
            cancelAutoSync()
            appLocked = true
            sessionAuthenticated = false
        }
    }

    internal fun authenticated() {
        sessionAuthenticated = true
        // Authentication finishing while the app is in the background still leaves it locked until
        // the next foreground.
        appLocked = !appForeground
        authenticationMessage = null
        refreshPurchasesAfterReturn()
    }

    fun updateLockOnBackground(enabled: Boolean) {
        preferences.edit().putBoolean("lockOnBackground", enabled).apply()
        lockOnBackground = enabled
    }

    fun enterAuthenticated() = execute(true) {
        subscriptionAccess.load()
        if (vault.value.opened) {
            authenticated()
            refreshEditorDrafts()
            return@execute
        }
        // With no remembered unlock or no saved location there is nothing to resume, so the app
        // just unlocks.
        if (!rememberUnlock || deviceSession.location == null) {
            appLocked = false
            return@execute
        }
        try {
            val application = getApplication<Application>()
            val location = requireNotNull(deviceSession.location)
            val demo = deviceSession.demo
            val store: ArchiveStore = if (demo) DemoArchiveStore(application) else {
                // A demo session needs no folder; otherwise the chosen folder must match the saved
                // location, or this throws into the fallback below.
                require(folderUri?.toString() == location)
                FolderArchiveStore(application, Uri.parse(location))
            }
            repository.resume(store, deviceSession, location, demo)
            activateBackupProfile()
            refreshPending()
            loadSite()
            authenticated()
        } catch (error: Exception) {
            withContext(Dispatchers.IO) { reportEnterFailure() }
            notice = "Сохранённый вход недоступен. Выберите рабочую папку и введите её пароль."
            appLocked = false
        }
    }

}
