package ru.calnerio.local

import android.app.Application
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.calnerio.local.analytics.UsageApi
import ru.calnerio.local.analytics.UsageStats
import ru.calnerio.local.backup.BackupPreferences
import ru.calnerio.local.network.NewsAccess
import ru.calnerio.local.network.NewsApi
import ru.calnerio.local.network.NewsGateway
import ru.calnerio.local.network.NewsItem
import ru.calnerio.local.network.NewsView
import ru.calnerio.local.network.SiteApi
import ru.calnerio.local.network.SiteGateway
import ru.calnerio.local.network.SiteIntegration
import ru.calnerio.local.storage.EditorDraft
import ru.calnerio.local.storage.VaultRepository
import ru.calnerio.local.storage.VaultState
import ru.calnerio.local.storage.WorkProgress

class MemoViewModel @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class) constructor(
    application: Application,
    gateway: SiteGateway = SiteApi(),
    private val listenForNetwork: Boolean = true,
    listener: (() -> Unit)? = null,
    newsGateway: NewsGateway = NewsApi(),
) : AndroidViewModel(application) {
    private val site: SiteIntegration
    private val preferences: SharedPreferences
    val repository: VaultRepository
    val vault: StateFlow<VaultState>
    val progress: StateFlow<WorkProgress>

    // Лента отсчитывает время по часам с момента загрузки устройства.
    private val newsAccess = NewsAccess(newsGateway) { SystemClock.elapsedRealtime() }
    private val newsState = mutableStateOf<NewsView?>(null)
    private val newsVisibleState = mutableStateOf(false)
    private val usage: UsageStats?
    private val usageApi: UsageApi
    private var usageJob: Job? = null

    var news: NewsView?
        get() = newsState.value
        internal set(value) {
            newsState.value = value
        }

    var newsVisible: Boolean
        get() = newsVisibleState.value
        set(value) {
            newsVisibleState.value = value
        }

    fun showNews() {
        // Visible is set first so the panel opens even if the refresh fails.
        newsVisible = true
        refreshNews()
    }

    fun refreshNews(force: Boolean = false, older: Boolean = false) {
        viewModelScope.launch { newsAccess.refresh(force, older) }
    }

    fun readNews(item: NewsItem) {
        viewModelScope.launch { newsAccess.markRead(item) }
    }

    fun readAllNews() {
        viewModelScope.launch { newsAccess.markAllRead() }
    }

    private fun refreshNewsInBackground() {
        // Background refreshes run only while listening, in the foreground and online.
        if (listenForNetwork && appForeground && online()) refreshNews()
    }

    private val activityNoticeSeenState: MutableState<Boolean>
    var activityNoticeSeen: Boolean
        get() = activityNoticeSeenState.value
        private set(value) {
            activityNoticeSeenState.value = value
        }

    val offerActivityNotice: Boolean
        get() = listenForNetwork && usage != null

    fun activityNoticeShown() {
        usage?.noticeShown()
        // Must be set before requesting a report, because requestUsageReport returns early while
        // the notice is unseen.
        activityNoticeSeen = true
        usageApi.setAllowed(true)
        requestUsageReport()
    }

    private fun requestUsageReport() {
        val stats = usage ?: return
        // Shared when the account has a non-blank token or the subscription uses its own login.
        val shared = site.account?.token?.takeIf(String::isNotBlank) != null || subscription.ownLogin
        // An active usageJob blocks a second report from starting alongside it.
        if (!listenForNetwork || !activityNoticeSeen || !appForeground || appLocked || !online() || busy || vault.value.demo ||
            usageJob?.isActive == true || !stats.due(shared)
        ) return
        usageJob = viewModelScope.launch {
            runUsageReport(stats, shared, this@MemoViewModel)
        }
    }

    var settingsSection by mutableStateOf<String?>(null)
    var creditHistory by mutableStateOf<List<JSONObject>?>(null)
        private set

    var editorDrafts by mutableStateOf<List<EditorDraft>?>(null)
        private set
    var draftStatus by mutableStateOf<String?>(null)
        private set
    private var draftWrite: Job? = null
    private var stagedDraft: EditorDraft? = null
    private var draftVault: String = ""

    // Напоминание о резервной копии: раз в 7 дней — если в этом хранилище ещё ни один раз
    // не выгружали копию.
    var backupReminder by mutableStateOf(false)
        private set

    fun dismissBackupReminder() {
        backupReminder = false
    }

    fun checkBackupReminder() {
        if (!vault.value.opened || vault.value.demo || folderUri == null) return
        viewModelScope.launch {
            val source = folderUri.toString()
            val fingerprint = repository.vaultFingerprint()
            val saved = BackupPreferences(getApplication<Application>()).readForSource(source)
            // Missing key reads as 0, so a vault never reminded always passes the week check.
            val lastShown = preferences.getLong("backup-reminder-$fingerprint", 0)
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so the reminder is due once the last
            // showing is over a week old.
            val weekAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
            // Opened is checked again because the vault may have closed while the suspending reads
            // ran.
            if (saved == null && lastShown < weekAgo && vault.value.opened) {
                // The time is stored before the flag is raised, so each vault fingerprint gets at
                // most one reminder per week.
                preferences.edit()
                    .putLong("backup-reminder-$fingerprint", System.currentTimeMillis()).apply()
                backupReminder = true
            }
        }
    }

    suspend fun refreshEditorDrafts() {
        draftVault = repository.vaultFingerprint()
        // On a read failure the return skips the assignment, leaving the previous list in place
        // while draftVault already holds the new fingerprint.
        editorDrafts = try {
            repository.editorDrafts()
        } catch (_: Exception) {
            setError("Не удалось прочитать черновик. Сохранённые встречи доступны; подробности можно отправить в поддержку.")
            return
        }
    }

    fun stageEditorDraft(draft: EditorDraft) {
        // draftVault stays blank until refreshEditorDrafts has run, so drafts staged before that
        // are dropped.
        if (vault.value.demo || appLocked || !vault.value.opened || draftVault.isBlank()) return
        stagedDraft = draft
        draftWrite?.cancel()
        draftStatus = "Сохраняем черновик…"
        // Откладываем запись на диск, чтобы не писать её на каждом символе.
        draftWrite = viewModelScope.launch {
            // Debounce: each call cancels the pending write, so typing in bursts shorter than 450
            // ms ends in one write of the latest staged draft.
            delay(450)
            writeStagedDraft()
        }
    }

}
