package ru.calnerio.local

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.calnerio.local.domain.newId
import ru.calnerio.local.network.SiteCredentials
import ru.calnerio.local.network.SiteException
import ru.calnerio.local.network.SiteGateway
import ru.calnerio.local.network.SiteIntegration
import ru.calnerio.local.network.SupportContact
import ru.calnerio.local.network.SupportMessage
import ru.calnerio.local.storage.VaultState

// Support chat and support contacts handling: loading contacts, saving drafts and resetting the support state.
class MemoViewModel(application: Application) : AndroidViewModel(application) {
    private val vault: StateFlow<VaultState> = app.vaultState
    private val supportApi = SiteGateway {
        CustomUrl(prefs.site(demo = vault.value.demo, custom = true)).endpoint == null
    }
    private var supportJob: Job? = null
    private var supportContactsJob: Job? = null
    internal val supportStore = object : SiteCredentials {
        override fun loadSupport(id: String) = safeContainer.loadSupport(id)
        override fun saveSupport(id: String, data: JSONObject) = safeContainer.saveSupport(id, data)
    }
    private var supportUserId: String? = null
    private var supportAccount: String? = null
    private var supportRequest = newId()
    /**
     * loadSupport returns messages, draft and has_more as first, second and third.
     */
    var supportMessages: List<SupportMessage> by mutableStateOf(memory { supportStore.loadSupport(vault.value.id).first })
        private set
    var supportDraft: String by mutableStateOf(memory { supportStore.loadSupport(vault.value.id).second })
        private set
    private var supportDraftWrite: Job? = null
    var supportBusy: Boolean by mutableStateOf(false)
        private set
    var supportSending: Boolean by mutableStateOf(false)
        private set
    var supportError: String? by mutableStateOf(null)
        private set
    var supportMore: Boolean by mutableStateOf(memory { supportStore.loadSupport(vault.value.id).third })
        private set
    val supportIsAdmin: Boolean
        get() = site.account?.id == "1"
    internal val site = SiteIntegration(
        storage = safeContainer,
        prefs = prefs,
        gateway = supportApi,
        demo = { vault.value.demo },
        active = { !demoSession },
        offline = { !online() },
        offerings = { offerings },
        vaultId = { vault.value.id },
        evidenceScan = { path -> listen { ledger.evidenceScan(path) } }
    )
    fun refreshSupportContacts(search: String, page: Int) {
        val owner = site.account
        // Contacts load only for account id "1", with the app unlocked, no load in progress,
        // outside demo, and for pages 1 to 10,000.
        if (owner == null || owner.id != "1" || appLocked || supportContactsBusy || vault.value.demo || page !in 1..10_000) return
        supportUserId = owner.id
        supportContactsBusy = true
        supportError = null
        supportContactsJob = viewModelScope.launch {
            try {
                if (!online()) error("Нет интернета. Подключитесь, чтобы открыть список диалогов.")
                val token = owner.token
                val response = supportApi.messages(token, JSONObject().put("mode", "inbox").put("search", search.take(100)).put("page", page))
                // Drop the result if the signed-in account changed or the app got locked meanwhile.
                if (site.account?.id != owner.id || site.account?.token != owner.token || appLocked) return@launch
                val array = response.getJSONArray("contacts")
                // A page with more than 50 contacts is rejected whole and goes to the generic
                // error below.
                require(array.length() <= 50)
                supportContacts = List(array.length()) { SupportContact.read(array.getJSONObject(it)) }
                supportContactsMore = response.optBoolean("has_more")
                supportContactsPage = page
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failed: Exception) {
                if (site.account?.id == owner.id && !appLocked) supportError = if (failed is SiteException) failed.message else "Не удалось загрузить диалоги. Проверьте подключение."
            } finally {
                // When the account changed, resetSupport has already cleared the busy flag, so it
                // is left alone here.
                if (site.account?.id == owner.id) supportContactsBusy = false
            }
        }
    }
    private fun supportData(): JSONObject {
        val retained = supportMessages.takeLast(100)
        // Only the last 100 messages are saved, and has_more turns true when some were cut. For
        // example, 130 messages save 100 with has_more true, even if supportMore was false.
        return JSONObject().put("draft", supportDraft).put("request_id", supportRequest).put("messages", JSONArray(retained.map { it.json() })).put("has_more", supportMore || retained.size < supportMessages.size)
    }
    /**
     * The write runs on the IO dispatcher so storage access stays off the main thread.
     */
    private suspend fun persistSupport(id: String, data: JSONObject = supportData()): Unit = withContext(Dispatchers.IO) {
        supportStore.saveSupport(id, data)
    }
    /**
     * Both jobs are cancelled before the state is cleared, and a fresh request id is issued.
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
    fun changeSupportDraft(text: String) {
        // Edits longer than 5,000 characters, and edits made while a message is sending, are
        // ignored without any error.
        if (text.length > 5_000 || supportSending) return
        supportDraft = text
        supportRequest = newId()
        // Each keystroke cancels the pending write, so only an edit followed by 350 ms without
        // another edit reaches storage.
        supportDraftWrite?.cancel()
        // With no supportAccount the draft stays in memory only and nothing is written.
        val owner = supportAccount ?: return
        // The snapshot is taken now, so the delayed write saves the state as of this keystroke.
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
}
