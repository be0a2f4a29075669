package ru.calnerio.local

import android.app.Application
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogMetric
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.domain.PurchaseReturnGate
import ru.calnerio.local.network.NetworkRecoveryGate
import ru.calnerio.local.network.ProcessingAccess
import ru.calnerio.local.network.SiteIntegration
import ru.calnerio.local.network.SubscriptionAccess
import ru.calnerio.local.network.SyncConflict
import ru.calnerio.local.network.SyncTimings
import ru.calnerio.local.storage.VaultState

class MemoViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var site: SiteIntegration
    private lateinit var subscriptionAccess: SubscriptionAccess
    private lateinit var vault: StateFlow<VaultState>
    private lateinit var purchaseReturn: PurchaseReturnGate
    private lateinit var purchasePreferences: SharedPreferences
    private lateinit var scheduledAudio: MutableSet<String>
    private var purchaseRefresh: Job? = null

    private fun refreshPurchasesAfterReturn(force: Boolean = false) {
        val current = purchaseRefresh
        // A refresh already in flight is never restarted, so taps and background ticks can't
        // launch a second one.
        if (current?.isActive == true) return
        val allowed = appForeground && !appLocked && vault.value.opened && !vault.value.demo && online()
        // The gate decides from the allowed state, the monotonic clock and force. The offline
        // notice only appears when the user forced the refresh.
        if (!purchaseReturn.consume(allowed, SystemClock.elapsedRealtime(), force)) {
            if (force && !online()) setNotice("Нет интернета. Сохранённый абонемент и записи остаются доступны.")
            return
        }
        // The stored pending flag is cleared before the request starts. Both failure paths call
        // purchasePageOpened() again.
        purchasePreferences.edit().putBoolean("pending", false).apply()
        purchaseRefresh = viewModelScope.launch {
            setPurchasesRefreshing(true)
            try {
                subscriptionAccess.refresh(site.account, force = true)
                site.refreshAccess()
                updateSiteUi()
                setNotice(subscriptionAccess.state.value.message.ifBlank { "Баланс и абонемент обновлены. Чеки доступны в заказах на сайте." })
            } catch (error: CancellationException) {
                purchasePageOpened()
                throw error
            } catch (error: Exception) {
                purchasePageOpened()
                setNotice("Не удалось обновить покупки. Используются сохранённые данные; повторите при наличии сети.")
            } finally {
                // This runs on success, failure and cancellation alike, so the refreshing
                // indicator is always turned off.
                setPurchasesRefreshing(false)
            }
        }
    }

    fun disconnectSubscription() {
        execute {
            subscriptionAccess.disconnect()
            setNotice("Подтверждение абонемента удалено с этого устройства. Записи и вход для ИИ не изменены.")
        }
    }

    private fun refreshSubscriptionInBackground() {
        if (!appForeground || appLocked || !vault.value.opened || vault.value.demo) return
        // A pending purchase return takes the fuller refresh path instead of the plain tick.
        if (purchaseReturn.pending) {
            refreshPurchasesAfterReturn()
            return
        }
        viewModelScope.launch {
            subscriptionAccess.tick()
            if (online()) subscriptionAccess.refresh(site.account)
        }
    }

    var syncTimings by mutableStateOf<SyncTimings?>(null)
        private set
    var syncRunning by mutableStateOf(false)
        private set
    var syncStatus by mutableStateOf<String?>(null)
        private set
    var localOperationMs by mutableLongStateOf(0L)
        private set
    private lateinit var networkRecovery: NetworkRecoveryGate

    internal fun networkStateChanged(network: String, validated: Boolean) {
        val reconnected = networkRecovery.update(network, validated)
        // A validated network that isn't a reconnect isn't logged. Unvalidated changes always are.
        if (validated && !reconnected) return
        Diagnostics.state(
            LogOperation.NETWORK,
            Diagnostics.networkMetrics(getApplication()) + (LogMetric.NETWORK_VALIDATED_EVENT to if (validated) 1L else 0L),
        )
        if (!reconnected) return
        // The scheduled audio set is emptied before transcription is requested again, so those
        // items can be queued anew.
        scheduledAudio.clear()
        requestAutoSync(force = true)
        requestAutoTranscription()
        refreshSubscriptionInBackground()
        refreshNewsInBackground()
        requestUsageReport()
    }
    var siteEmail by mutableStateOf<String?>(null)
        private set
    var siteMinutes by mutableStateOf<Int?>(null)
        private set
    var siteBalanceText by mutableStateOf<String?>(null)
        private set
    var siteProcessingAvailable by mutableStateOf(false)
        private set
    var siteAccess by mutableStateOf(ProcessingAccess())
        private set
    var siteSyncAllowed by mutableStateOf<Boolean?>(null)
        private set
    var siteWebJournalAllowed by mutableStateOf(false)
        private set
    /**
     * This needs sign-in, processing availability and at least one provider of that kind.
     */
    val canTranscribe get() = siteEmail != null && siteProcessingAvailable && siteAccess.providers("stt").isNotEmpty()
    val canAnalyze get() = siteEmail != null && siteProcessingAvailable && siteAccess.providers("text").isNotEmpty()
    var syncEnabled by mutableStateOf(false)
        private set
    var lastSync by mutableStateOf<String?>(null)
        private set
    var syncConflicts by mutableStateOf<List<SyncConflict>?>(null)
        private set
    var conflictsVisible by mutableStateOf(false)
}
