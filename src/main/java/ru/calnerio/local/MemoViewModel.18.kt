package ru.calnerio.local

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import ru.calnerio.local.audio.RecordingService
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.network.SiteIntegration
import ru.calnerio.local.storage.EditorDraft
import ru.calnerio.local.storage.VaultRepository

// This file is an excerpt of MemoViewModel. It covers locking the app, saving clients and
// meetings from the editor, finishing editor drafts and starting a recording from the editor.
// Members used here but declared elsewhere in the class:
//   var editorDrafts: List<EditorDraft>
//   fun setSettingsSection(s: String?)
//   fun setCreditHistory(list: List<JSONObject>)
//   fun setDraftStatus(s: String)
//   fun setBackupReminder(z: Boolean)
//   fun checkBackupReminder()
//   fun resetSupport()
//   fun setSiteEmail(s: String?)
//   fun setSiteMinutes(integer: Int?)
//   fun setSiteBalanceText(s: String)
//   fun setSiteProcessingAvailable(z: Boolean)
//   fun setSyncEnabled(z: Boolean)
//   fun setLastSync(s: String)
//   fun setSyncConflicts(list: List<SyncConflict>)
//   suspend fun cancelAutoTranscriptions()
//   fun cancelAutoSync()
//   fun setJournalQuery(s: String)
//   fun setJournalPage(i: Int)
//   fun goToJournal()
//   fun setError(s: String)
//   fun setPending(list: List<PendingAudio>)
//   var appLocked: Boolean
//   fun startRecordingService(id: String)
//   fun stopPlayback()
//   private fun execute(syncAfter: Boolean, localChange: Boolean, work: suspend () -> Unit)
class MemoViewModel(application: Application) : AndroidViewModel(application) {
    val repository = VaultRepository.get(application)
    val site = SiteIntegration(application, "https://memo-portal.example")

    private var sessionAuthenticated = false
    private var draftWrite: Job? = null
    private var stagedDraft: EditorDraft? = null
    private var draftVault: String = ""
    private var journalPreviews: Job? = null
    private var folderInspection: Job? = null
    private var obsoleteFieldCleanup: Job? = null
    private var accountRefresh: Job? = null

    fun lock() {
        // Locking is refused while a recording is active or still saving, because the steps below
        // close the repository.
        if (RecordingService.state.value.active || RecordingService.state.value.saving) {
            setError("Сначала завершите запись и дождитесь сохранения")
            return
        }
        // Background jobs are cancelled before the queued work so they stop before the repository
        // is closed.
        accountRefresh?.cancel()
        accountRefresh = null
        stopPlayback()
        cancelAutoSync()
        obsoleteFieldCleanup?.cancel()
        journalPreviews?.cancel()
        folderInspection?.cancel()
        execute {
            cancelAutoTranscriptions()
            // Cache clearing is file work, so it runs on the IO dispatcher.
            withContext(Dispatchers.IO) { clearEncryptedCache(getApplication()) }
            goToJournal()
            repository.close()
            site.clear()
            sessionAuthenticated = false
            appLocked = false
            draftWrite?.cancel()
            stagedDraft = null
            editorDrafts = emptyList()
            draftVault = ""
            setDraftStatus("")
            setSettingsSection(null)
            setCreditHistory(emptyList())
            setBackupReminder(false)
            resetSupport()
            setJournalQuery("")
            setJournalPage(0)
            setPending(emptyList())
            setSiteEmail(null)
            setSiteMinutes(null)
            setSiteBalanceText("—")
            setSiteProcessingAvailable(true)
            setSyncEnabled(false)
            setSyncConflicts(emptyList())
            setLastSync("")
        }
    }

    /**
     * done runs only after the save returns; if saveClient throws, the callback is skipped.
     */
    fun save(client: Client, done: () -> Unit) = execute(syncAfter = true, localChange = true) {
        repository.saveClient(client)
        done()
    }

    fun save(meeting: Meeting, done: () -> Unit) = execute(syncAfter = true, localChange = true) {
        repository.saveMeeting(meeting)
        done()
    }

    fun saveMeetingForm(meeting: Meeting, baseText: String, done: (Meeting) -> Unit) = execute(syncAfter = true, localChange = true) {
        val saved = repository.saveMeetingFromEditor(meeting, baseText)
        // The draft is removed only after the meeting is saved; if the save throws, this line is
        // not reached and the draft is kept.
        finishEditorDraft(meeting.id)
        checkBackupReminder()
        done(saved)
    }

    private suspend fun finishEditorDraft(id: String) {
        // Only a staged draft for this meeting has its pending write cancelled; a staged draft for
        // another meeting keeps writing.
        if (stagedDraft?.meeting?.id == id) {
            draftWrite?.cancel()
            stagedDraft = null
            setDraftStatus("")
        }
        // The stored draft and its list entry are removed whether or not it was staged.
        repository.deleteEditorDraft(id, draftVault)
        editorDrafts = editorDrafts.filterNot { it.meeting.id == id }
    }

    fun recordFromEditor(meeting: Meeting, baseText: String) = execute(syncAfter = true, localChange = true) {
        repository.requireEntryCreation(meeting.id)
        Diagnostics.state(LogOperation.AUDIO_EDITOR_RECORD)
        // This check follows the diagnostic log, so refused attempts are still logged; error()
        // throws IllegalStateException and ends the work before anything is saved.
        if (appLocked || RecordingService.state.value.active || RecordingService.state.value.saving) error("Сначала завершите аудиозапись")
        val saved = repository.saveMeetingFromEditor(meeting, baseText)
        // The service gets the id returned by the save, so recording starts only after the meeting
        // is stored.
        startRecordingService(saved.id)
    }
}
