package ru.calnerio.local

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.calnerio.local.audio.TranscriptionWork
import ru.calnerio.local.domain.TranscriptionStatus

class MemoViewModel(application: Application) : AndroidViewModel(application) {

    private var transcriptionScheduling: Job? = null
    private var transcriptionSuspended = false
    private var scheduledVault: String? = null
    private val scheduledAudio = mutableSetOf<String>()
    private var obsoleteFieldCleanup: Job? = null

    internal fun requestAutoTranscription() {
        if (transcriptionSuspended) return
        // Only one scheduling pass runs at a time.
        if (transcriptionScheduling?.isActive == true) return
        val snapshot = vault.value
        if (!snapshot.opened || siteEmail == null || !online() || nextTranscription() == null) return
        transcriptionScheduling = viewModelScope.launch {
            val fingerprint = repository.vaultFingerprint()
            val queuedAudio = vault.value.snapshot.meetings.flatMap { meeting ->
                if (meeting.deleted) return@flatMap emptyList()
                val content = meeting.contentLoaded
                // Reflections are only checked once meeting content is loaded. Otherwise the
                // stored pending ids stand in for them.
                val audioFiles = if (content) {
                    meeting.reflections
                        .filter { it.transcriptionStatus == TranscriptionStatus.QUEUED || it.transcriptionStatus == TranscriptionStatus.PROCESSING }
                        .map { it.id }
                } else {
                    meeting.pendingTranscriptionIds
                }
                val photos = meeting.photos.filter { it.ocrStatus == TranscriptionStatus.QUEUED || it.ocrStatus == TranscriptionStatus.PROCESSING }.map { it.id }
                val observation = meeting.observation?.operationId?.takeIf {
                    meeting.observation?.status == TranscriptionStatus.QUEUED || meeting.observation?.status == TranscriptionStatus.PROCESSING
                }
                audioFiles + photos + listOfNotNull(observation)
            }
            // A different vault invalidates everything scheduled so far.
            if (scheduledVault != fingerprint) {
                scheduledAudio.clear()
                scheduledVault = fingerprint
            }
            // Work is enqueued only when some queued id has not been scheduled yet. Ids then pile
            // up, so a later pass over the same items enqueues nothing.
            if (queuedAudio.any { it !in scheduledAudio }) {
                TranscriptionWork.enqueue(getApplication(), fingerprint)
                scheduledAudio += queuedAudio
            }
        }
    }

    internal suspend fun cancelAutoTranscriptions() {
        // Set before cancelling so any later requestAutoTranscription returns at once.
        transcriptionSuspended = true
        transcriptionScheduling?.cancel()
        transcriptionScheduling = null
        scheduledVault = ""
        scheduledAudio.clear()
        // Waits for the work to stop before the transcription status is cleared below.
        TranscriptionWork.cancelAndAwait(getApplication())
        setTranscribingAudioId(null)
        setTranscriptionStatus("")
    }

    private fun cleanObsoleteFields() {
        if (obsoleteFieldCleanup?.isActive == true) return
        val snapshot = vault.value
        if (!snapshot.opened || appLocked || !appForeground) return
        // Cleanup runs only if some live meeting belongs to a client that is not deleted.
        val markerCandidate = snapshot.snapshot.meetings.any { meeting ->
            !meeting.deleted &&
                (meeting.obsoleteFields || meeting.title.isNotBlank()) &&
                snapshot.snapshot.clients.any { it.id == meeting.clientId && !it.deleted }
        }
        if (!markerCandidate) return
        obsoleteFieldCleanup = viewModelScope.launch {
            try {
                repository.removeObsoleteMeetingFields()
                requestAutoSync(followUp = true)
            } catch (exception: CancellationException) {
                // Rethrown so a cancelled cleanup is not caught below and shown as an error.
                throw exception
            } catch (exception: Exception) {
                setError("Не удалось очистить старые поля встречи: ${exception.message}. Тексты и аудио сохранены.")
            }
        }
    }

}
