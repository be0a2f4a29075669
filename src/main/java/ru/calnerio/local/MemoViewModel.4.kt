package ru.calnerio.local

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.calnerio.local.domain.newId
import ru.calnerio.local.network.SiteIntegration
import ru.calnerio.local.network.SupportContact
import ru.calnerio.local.storage.EditorDraft
import ru.calnerio.local.storage.VaultRepository

class MemoViewModel(application: Application) : AndroidViewModel(application) {
    val repository = VaultRepository(application)
    val site = SiteIntegration(application)
    var creditHistoryCurrency by mutableStateOf<String?>(null); private set
    var supportPeer by mutableStateOf<SupportContact?>(null); private set
    var supportContacts by mutableStateOf<List<SupportContact>>(emptyList()); private set
    var supportContactsBusy by mutableStateOf(false); private set
    var supportContactsMore by mutableStateOf(false); private set
    var supportContactsPage by mutableIntStateOf(0); private set

    // Account "1" keeps a separate support scope for each chosen peer.
    private fun supportScope(accountId: String, peer: SupportContact? = supportPeer) =
        if (accountId == "1") "$accountId:peer:${peer?.id ?: 0L}" else accountId

    fun chooseSupportPeer(peer: SupportContact?) {
        if (supportBusy || supportSending || !supportIsAdmin) return
        val account = site.account ?: return
        val oldScope = supportAccount
        // Capture the old scope and data before suspending, because the state below is reset for
        // the new peer.
        val oldData = supportData()
        supportBusy = true
        // Cancel, then join below, so the pending draft write has fully stopped before the old
        // scope is persisted. Otherwise the two writes could overlap.
        supportDraftWrite?.cancel()
        supportJob = viewModelScope.launch {
            try {
                supportDraftWrite?.join()
                if (oldScope != null) persistSupport(oldScope, oldData)
                // If the account changed or the app locked while saving, leave the support state
                // untouched.
                if (site.account?.id != account.id || appLocked) return@launch
                supportMessages = emptyList(); supportDraft = ""; supportMore = false
                // A fresh request id separates the new peer's dialog from the previous one.
                supportError = null; supportAccount = null; supportRequest = newId()
                supportPeer = peer
            } catch (cause: CancellationException) { throw cause
            } catch (cause: Exception) {
                supportError = "Не удалось сохранить черновик. Диалог не закрыт."
            } finally { if (site.account?.id == account.id) supportBusy = false }
        }
    }

    private suspend fun writeStagedDraft() {
        val draft = stagedDraft ?: return
        // Read the vault now, so a later change does not redirect this write.
        val vault = draftVault
        try {
            if (repository.saveEditorDraft(draft, vault)) {
                // Replace any draft for the same meeting, so each meeting keeps one draft, placed
                // last.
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
    fun flushEditorDraft() {
        // Only the latest staged draft is written, and an earlier write is abandoned.
        draftWrite?.cancel()
        if (stagedDraft != null) draftWrite = viewModelScope.launch { writeStagedDraft() }
    }

    fun discardEditorDraft(id: String) {
        if (stagedDraft?.meeting?.id == id) {
            draftWrite?.cancel(); stagedDraft = null; draftStatus = ""
        }
        // Delete from the vault current at call time.
        val vault = draftVault
        viewModelScope.launch {
            repository.deleteEditorDraft(id, vault)
            editorDrafts = editorDrafts.filterNot { it.meeting.id == id }
        }
    }
    private var draftWrite: Job? = null
    private var stagedDraft: EditorDraft? = null
    private var draftVault: String? = null
    private var supportAccount: String? = null
    private var supportRequest: String? = null
    private var supportDraftWrite: Job? = null
    private var supportJob: Job? = null
}
