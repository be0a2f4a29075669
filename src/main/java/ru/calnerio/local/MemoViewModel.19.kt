package ru.calnerio.local

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import ru.calnerio.local.audio.AudioMedia
import ru.calnerio.local.audio.RecordingService
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.Reflection
import ru.calnerio.local.storage.ShareFiles
import ru.calnerio.local.storage.VaultRepository

class MemoViewModel(
    application: Application,
    val repository: VaultRepository
) : AndroidViewModel(application) {

    fun importAudio(meetingId: String, uri: Uri) = execute {
        // Import is refused while the app is locked or a recording is active or still saving. Both
        // cases show the same message.
        check(!appLocked && RecordingService.state.value.let { !it.active && !it.saving }) { "Сначала завершите аудиозапись" }
        stopPlayback()
        val prepared = AudioMedia.prepare(getApplication(), uri)
        // The prepared file is a temporary copy and is removed whatever the outcome
        try {
            // Transcription is requested only when the auto-transcribe setting is on and
            // canTranscribe holds; otherwise transcribe is passed as false.
            val transcribe = journalSettings.autoTranscribe && canTranscribe
            repository.attachRecording(
                meetingId = meetingId,
                audio = prepared.file,
                durationMs = prepared.durationMs,
                transcribe = transcribe,
                cleanText = journalSettings.cleanTranscript,
                mimeType = prepared.mime,
                keepAudio = journalSettings.keepAudioAfterTranscription,
                transcriptionProvider = journalSettings.speechProvider,
                cleanerProvider = journalSettings.cleanerProvider
            )
        } finally {
            prepared.file.delete()
        }
    }

    fun importAudioFromEditor(meeting: Meeting, baseText: String, uri: Uri, done: (Meeting) -> Unit) = execute(syncAfter = true, localChange = true) {
        // Entry creation is checked before the audio is copied, so a refused entry never prepares
        // a file.
        repository.requireEntryCreation(meeting.id)
        check(!appLocked && RecordingService.state.value.let { !it.active && !it.saving }) { "Сначала завершите аудиозапись" }
        val prepared = AudioMedia.prepare(getApplication(), uri)
        try {
            // The editor text is saved first and the recording is attached to the returned id,
            // which may differ from meeting.id. done then receives the reloaded meeting, not the
            // one passed in.
            val saved = repository.saveMeetingFromEditor(meeting, baseText)
            val transcribe = journalSettings.autoTranscribe && canTranscribe
            repository.attachRecording(
                meetingId = saved.id,
                audio = prepared.file,
                durationMs = prepared.durationMs,
                transcribe = transcribe,
                cleanText = journalSettings.cleanTranscript,
                mimeType = prepared.mime,
                keepAudio = journalSettings.keepAudioAfterTranscription,
                transcriptionProvider = journalSettings.speechProvider,
                cleanerProvider = journalSettings.cleanerProvider
            )
            done(repository.loadMeeting(saved.id))
        } finally {
            prepared.file.delete()
        }
    }

    fun deleteMeeting(id: String, password: String, done: () -> Unit) {
        // This check runs before execute, so a busy recorder sets the error directly, playback
        // keeps running and done is never called.
        if (RecordingService.state.value.active || RecordingService.state.value.saving) {
            setError("Сначала завершите запись")
            return
        }
        // Playback stops before the deletion runs.
        stopPlayback()
        execute(syncAfter = true, localChange = true) {
            repository.deleteMeeting(id, password)
            done()
        }
    }

    fun deleteClient(id: String, password: String, done: () -> Unit) {
        if (RecordingService.state.value.active || RecordingService.state.value.saving) {
            setError("Сначала завершите запись")
            return
        }
        stopPlayback()
        execute(syncAfter = true, localChange = true) {
            repository.deleteClient(id, password)
            done()
        }
    }

    fun deleteReflection(meeting: String, reflection: String, password: String, done: () -> Unit) {
        if (RecordingService.state.value.active || RecordingService.state.value.saving) {
            setError("Сначала завершите запись")
            return
        }
        stopPlayback()
        execute {
            repository.deleteReflection(meeting, reflection, password)
            done()
        }
    }

    fun shareAudio(meeting: Meeting, reflection: Reflection, launch: (Intent) -> Unit) = execute {
        check(!appLocked) { "Сначала войдите в приложение" }
        // The lock and the recorder are checked separately so each case reports its own message.
        check(RecordingService.state.value.let { !it.active && !it.saving }) { "Сначала завершите запись" }
        launch(ShareFiles(getApplication()).audio(repository, meeting, reflection))
    }

}
