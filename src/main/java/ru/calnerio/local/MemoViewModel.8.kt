package ru.calnerio.local

import android.app.Application
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.calnerio.local.domain.JournalSettings
import ru.calnerio.local.domain.PurchaseReturnGate
import ru.calnerio.local.domain.SubscriptionClockSample
import ru.calnerio.local.network.PurchaseInfo
import ru.calnerio.local.network.SiteIntegration
import ru.calnerio.local.network.SubscriptionAccess
import ru.calnerio.local.network.SubscriptionView
import ru.calnerio.local.storage.JournalPreferences
import ru.calnerio.local.storage.VaultRepository
import ru.calnerio.local.storage.WorkingFolderAccess

class MemoViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: VaultRepository
    private val journalPreferences: JournalPreferences
    private val site: SiteIntegration

    /** The clock sample combines wall time, monotonic time and the boot count (-1 when unreadable). */
    private val subscriptionAccess = SubscriptionAccess(
        clock = {
            SubscriptionClockSample(
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime(),
                runCatching {
                    Settings.Global.getInt(application.contentResolver, "boot_count")
                }.getOrDefault(-1),
            )
        },
    )

    var subscription by mutableStateOf<SubscriptionView?>(null)
        private set
    private val workingFolderAccess: WorkingFolderAccess

    val primaryFolderUri: String
        get() = workingFolderAccess.primaryLocation

    /** Reason a new entry or client can't be created right now; null when there is none. */
    var accessPrompt by mutableStateOf<String?>(null)
    private val purchasePreferences: SharedPreferences
    private val purchaseReturn: PurchaseReturnGate
    var purchasesRefreshing by mutableStateOf(false)
        private set

    var purchaseInfo by mutableStateOf<PurchaseInfo?>(null)
        private set

    /**
     * If write rejects the settings, the in-memory settings and page stay unchanged and only the
     * error is shown.
     */
    fun saveJournalSettings(settings: JournalSettings) {
        try {
            journalPreferences.write(settings)
            journalSettings = settings
            journalPage = 0
            setNotice("Настройки журнала сохранены на этом устройстве")
        } catch (error: IllegalArgumentException) {
            setError(error.message)
        }
    }

    fun setAutoTranscribe(value: Boolean) {
        val settings = journalSettings.copy(autoTranscribe = value)
        journalPreferences.write(settings)
        journalSettings = settings
    }

    fun setTranscriptProcessing(clean: Boolean) {
        val settings = journalSettings.copy(cleanTranscript = clean)
        journalPreferences.write(settings)
        journalSettings = settings
        // With an account, processing settings are also stored per account id; without one, only
        // the local write happens.
        site.account?.let { account ->
            journalPreferences.writeProcessing(account.id, settings)
        }
    }

    fun setProcessingProvider(kind: String, provider: String) {
        // The provider must be in the account's list for this kind; otherwise settings stay
        // unchanged.
        if (provider !in siteAccess.providers(kind)) {
            setError("Этот сервис недоступен для аккаунта")
            return
        }
        // Any kind other than "stt" or "text" sets the model provider.
        val settings = when (kind) {
            "stt" -> journalSettings.copy(sttProvider = provider)
            "text" -> journalSettings.copy(textProvider = provider)
            else -> journalSettings.copy(modelProvider = provider)
        }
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
            setNotice("Доступные сервисы обновлены")
        }
    }

    fun setKeepAudioAfterTranscription(keep: Boolean) {
        val settings = journalSettings.copy(keepAudioAfterTranscription = keep)
        journalPreferences.write(settings)
        journalSettings = settings
    }

    /**
     * Only IllegalStateException is treated as a refusal; its message becomes accessPrompt.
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

    fun subscriptionLogin(email: String, password: String) {
        execute {
            // The failed check throws IllegalStateException with this message, and execute
            // receives it; the login is never attempted while locked or in the demo vault.
            check(!appLocked && !vault.value.demo) {
                "Выйдите из учебного примера и откройте собственную рабочую папку"
            }
            subscriptionAccess.login(email, password)
            setNotice("Абонемент проверен. Синхронизация записей не изменена.")
        }
    }

    fun refreshSubscription() {
        viewModelScope.launch {
            subscriptionAccess.refresh(account = site.account, force = true)
        }
    }

    fun purchasePageOpened() {
        purchaseReturn.request()
        // The pending flag goes to SharedPreferences so it outlives this ViewModel; apply() writes
        // asynchronously.
        purchasePreferences.edit().putBoolean("pending", true).apply()
    }

    fun purchaseReturned(uri: String) {
        // Returns whose URI the gate rejects are dropped without marking a purchase pending or
        // refreshing.
        if (!PurchaseReturnGate.acceptsReturn(uri)) return
        // Re-marks the purchase as pending before refreshing, so a return is handled even when the
        // page opening was not recorded.
        purchasePageOpened()
        refreshPurchasesAfterReturn()
    }

    fun refreshPurchases() {
        purchasePageOpened()
        // Unlike a browser return, a manual refresh passes force = true.
        refreshPurchasesAfterReturn(force = true)
    }

}
