package ru.calnerio.local

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.calnerio.local.domain.JournalSettings
import ru.calnerio.local.domain.newId
import ru.calnerio.local.network.SiteException
import ru.calnerio.local.network.SiteGateway
import ru.calnerio.local.network.SiteIntegration
import ru.calnerio.local.storage.VaultState

class MemoViewModel(application: Application) : AndroidViewModel(application) {

    // MARK: - State

    private var supportAccount: String? = null
    private var supportRequest: String? = null
    private var supportDraftWrite: Job? = null
    private var supportJob: Job? = null

    private lateinit var vault: StateFlow<VaultState>
    internal lateinit var site: SiteIntegration
        private set
    private lateinit var supportApi: SiteGateway
    fun sendSupport() {
        val account = site.account ?: return; val peer = supportPeer; val scope = supportScope(account.id, peer)
        if (account.id == "1" && peer == null) return
        if (supportBusy || supportAccount != scope || supportDraft.isBlank() || appLocked || vault.value.demo) return
        // The text and request id are captured before launching, so edits during the send don't
        // change what goes out. The pending draft write is cancelled here and then joined below,
        // so it can't finish after persistSupport.
        val text = supportDraft; val rid = supportRequest; supportBusy = true; supportSending = true; supportError = null; supportDraftWrite?.cancel(); supportJob = viewModelScope.launch {
            var saved = false
            var sentNotSaved = false
            var refresh = false
            try {
                supportDraftWrite?.join()
                // The draft is stored before the network call. The saved and sentNotSaved flags
                // choose which error message is shown if a later step throws.
                persistSupport(scope)
                saved = true
                if (!online()) error("Нет интернета")
                supportApi.messages(
                    account.token,
                    JSONObject().put("mode", "send").put("peer_id", peer?.id ?: 1L).put("text", text).put("request_id", rid)
                )
                // The draft is cleared and a new request id issued only if the same account is
                // still signed in and the app is unlocked. Otherwise the old id stays, so a retry
                // reuses it.
                if (site.account?.id == account.id && supportScope(account.id) == scope && !appLocked) {
                    sentNotSaved = true
                    supportDraft = ""
                    supportRequest = newId()
                    persistSupport(scope)
                    sentNotSaved = false
                    refresh = true
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it never turns into a support error.
                throw e
            } catch (e: Exception) {
                if (site.account?.id == account.id) supportError = when {
                    sentNotSaved -> "Сообщение отправлено, но локальная копия не обновилась. Нажмите «Обновить»."
                    !saved -> "Не удалось сохранить черновик на телефоне. Не закрывайте форму."
                    e is SiteException -> e.message
                    else -> "Не удалось подтвердить отправку. Черновик сохранён; повторная отправка того же текста не создаст дубликат."
                }
            } finally {
                // The busy flags are reset only while the same account is still signed in.
                if (site.account?.id == account.id) { supportBusy = false; supportSending = false }
            }; if (refresh) refreshSupport()
        }
    }

    // MARK: - Обмен сайтом

    fun loadCreditHistory(currency: String? = null) = execute {
        site.refreshAccess(); updateSiteUi()
        // Without an explicit currency, this uses RUB when hasYandex is set and USD otherwise.
        creditHistoryCurrency = currency ?: if (siteAccess.hasYandex) "RUB" else "USD"
        val response = site.creditHistory(creditHistoryCurrency)
        // A missing "history" array yields an empty list, which triggers the notice.
        val history = response.optJSONArray("history") ?: JSONArray()
        creditHistory = (0 until history.length()).map { history.getJSONObject(it) }
        if (creditHistory.isEmpty()) notice = "Операций с кредитами пока нет"
    }

    // MARK: - Расшифровка

    var transcribingAudioId: String? by mutableStateOf(null); internal set; var transcriptionStatus: String? by mutableStateOf(null); internal set
    var journalSettings: JournalSettings? by mutableStateOf(null); private set
}
