package ru.calnerio.local

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.calnerio.local.domain.newId
import ru.calnerio.local.network.SiteAccount
import ru.calnerio.local.network.SiteException
import ru.calnerio.local.network.SiteGateway
import ru.calnerio.local.network.SiteIntegration
import ru.calnerio.local.network.SupportMessage
import ru.calnerio.local.storage.VaultState
import java.util.UUID
import java.util.concurrent.CancellationException

class MemoViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var site: SiteIntegration
        private set
    lateinit var vault: StateFlow<VaultState>
        private set
    private lateinit var supportApi: SiteGateway
    private var supportJob: Job? = null
    private var supportAccount: String? = null
    private var supportUserId: String? = null
    private var supportRequest: String? = null

    fun refreshSupport(older: Boolean = false, quiet: Boolean = false) {
        val account = site.account ?: return
        val peer = supportPeer
        if (account.id == "1" && peer == null) return
        supportUserId = account.id
        val scopeKey = supportScope(account.id, peer)
        if (supportBusy || vault.value.demo
            || appLocked || quiet && !appForeground
        ) return
        // Set before launching, so repeated calls return early until this job finishes.
        supportBusy = true
        // A quiet refresh leaves any visible error in place.
        if (!quiet) supportError = null
        supportJob = viewModelScope.launch {
            try {
                // A new account or peer clears the previous thread, draft and paging flag before
                // anything loads, so nothing from the old scope is shown or saved under the new
                // key.
                if (supportAccount != scopeKey) {
                    supportMessages = emptyList(); supportDraft = ""; supportMore = false
                    supportAccount = scopeKey; supportRequest = newId()
                    val cached = withContext(Dispatchers.IO) { loadCachedSupport(scopeKey) }
                    // The cache read suspends, so the account, token, lock and vault are checked
                    // again before touching state.
                    if (!isCurrentSupport(account, scopeKey)) return@launch
                    if (cached != null) {
                        val array = cached.optJSONArray("messages") ?: JSONArray()
                        supportMessages = (0 until array.length()).map { i ->
                            SupportMessage.read(array.getJSONObject(i))
                        }
                        supportDraft = cached.optString("draft").take(5_000)
                        cached.optString("request_id")
                            .let {
                                // A cached request id is reused only if it parses as a UUID;
                                // otherwise a fresh one replaces it.
                                supportRequest = if (
                                    runCatching { UUID.fromString(it) }.isSuccess
                                ) it else newId()
                            }
                        supportMore = cached.optBoolean("has_more")
                    }
                }
                if (!online()) {
                    if (!quiet) supportError = "Нет интернета. Сохранённая переписка " +
                        "и черновик доступны на телефоне."
                    return@launch
                }
                val peerId = peer?.id ?: 1L
                val before = if (older) supportMessages.firstOrNull()?.id ?: 0L else 0L
                val response = supportApi.messages(account.token, JSONObject()
                    .put("mode", "history").put("peer_id", peerId).put("before", before))
                if (!isCurrentSupport(account, scopeKey)) return@launch
                val page = response.getJSONArray("messages")
                // A page over 50 items throws here and is reported like any other failure.
                require(page.length() <= 50)
                val incoming = (0 until page.length()).map { i ->
                    SupportMessage.read(page.getJSONObject(i))
                }
                supportMessages = SupportMessage.merge(supportMessages, incoming)
                // The paging flag changes only when fetching older pages or when this page is the
                // whole list. With 120 messages held and a 50-message refresh, the older-history
                // flag stays as it was.
                if (older || supportMessages.size <= incoming.size) {
                    supportMore = response.optBoolean("has_more")
                }
                persistSupport(scopeKey)
                // Messages are marked read only while the messages section is open and the app is
                // in the foreground.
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
                        // The read call suspends, so the scope is checked again before marking
                        // messages read.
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
                if (isCurrentSupport(account, scopeKey) && !quiet) supportError =
                    if (error is SiteException) error.message
                    else "Не удалось обновить переписку. Сохранённый текст " +
                        "остаётся на телефоне."
            } finally {
                if (site.account?.id == account.id) supportBusy = false
            }
        }
    }

    private fun isCurrentSupport(account: SiteAccount, scopeKey: String) =
        site.account?.id == account.id && site.account?.token == account.token &&
            supportScope(account.id) == scopeKey && !appLocked && vault.value.opened
}
