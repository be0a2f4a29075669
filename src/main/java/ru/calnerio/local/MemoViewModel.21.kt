package ru.calnerio.local

import android.app.Application
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import ru.calnerio.local.audio.RecordingService
import ru.calnerio.local.backup.BackupSchedule
import ru.calnerio.local.backup.copyFolderName
import ru.calnerio.local.backup.validCopyFolder
import ru.calnerio.local.backup.workingFolderName
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.Reflection
import ru.calnerio.local.storage.VaultRepository
import ru.calnerio.local.storage.VaultState

class MemoViewModel(application: Application) : AndroidViewModel(application) {
    val repository = VaultRepository(application)
    private val vault: StateFlow<VaultState> = repository.state
    private val navigationTrail = mutableListOf<Triple<Int, String?, String?>>()
    private var navigationGeneration = 0L
    private var player: MediaPlayer? = null
    private var playbackFile: File? = null
    private var journalPreviews: Job? = null

    fun configureBackup(config: ru.calnerio.local.backup.BackupConfig, done: () -> Unit) = execute {
        // The key is fetched before the try so the finally block can always wipe it, even when a
        // later step throws.
        val backupKey = repository.backupKey()
        try {
            // The fingerprint is stored as Base64 and compared as lowercase hex, two digits per
            // byte, so bytes 0x0A and 0xFF become "0aff".
            val fingerprint = java.util.Base64.getDecoder().decode(repository.vaultFingerprint())
                .joinToString("") { "%02x".format(it) }
            val workingName = workingFolderName(folderPath)
            // This throws when no folder is selected, and the backup key is still wiped.
            val source = requireNotNull(folderUri).toString()
            val key = Base64.getEncoder().encodeToString(backupKey)
            // The existing copy folder is reused only for the same source and vault fingerprint.
            val copyName = config.copyFolder.takeIf {
                config.source == source && config.fingerprint == fingerprint && validCopyFolder(it)
            } ?: copyFolderName(workingName, fingerprint, source)
            val updated = config.copy(
                source = source,
                backupKeyBase64 = key,
                fingerprint = fingerprint,
                workingFolder = workingName,
                copyFolder = copyName,
            ).validate()
            withContext(Dispatchers.IO) { applyBackupConfig(updated) }
            BackupSchedule.configure(getApplication(), updated)
            done()
            setNotice("Резервирование настроено. Для проверки создайте первую копию сейчас.")
        } finally {
            // Wipe the raw key bytes from memory.
            backupKey.fill(0)
        }
    }

    fun restoreCloudBackup(
        config: ru.calnerio.local.backup.BackupConfig,
        name: String,
        password: String,
        uri: Uri,
        done: () -> Unit,
    ) = execute {
        val restoredFingerprint = repository.restoreBackupArchive(config, uri, password.toCharArray())
            .ifBlank { name }
        val workingName = workingFolderName(folderPath)
        val updated = config.copy(
            fingerprint = restoredFingerprint,
            workingFolder = workingName,
            copyFolder = copyFolderName(workingName, restoredFingerprint, config.source),
        ).validate()
        withContext(Dispatchers.IO) { applyBackupConfig(updated) }
        BackupSchedule.configure(getApplication(), updated)
        journalSettings = loadJournalSettings()
        currentStatus = vault.value.status
        setBusy(false)
        done()
        replaceNavigation(Triple(2, null, null))
        setNotice("Архив восстановлен. Введите пароль этого же бэкапа, чтобы открыть дневник.")
    }

    fun deletePhoto(meetingId: String, photoId: String, password: String, done: () -> Unit) =
        execute { deletePhotoWork(password, meetingId, photoId, done) }

    fun updateJournalQuery(value: String) {
        setJournalQuery(value)
        // A new query starts again at the first page.
        setJournalPage(0)
    }

    fun loadJournalPreviews(meetings: List<Meeting>, length: Int) {
        // The previous job is cancelled even when this call returns early, so an outdated load
        // never keeps running.
        journalPreviews?.cancel()
        if (length <= 300 || appLocked || !vault.value.opened) return
        // Only meetings whose full content is not loaded and whose preview is longer than 300
        // characters are loaded.
        val touched = meetings.filter { !it.contentLoaded && it.preview.length > 300 }
        if (touched.isEmpty()) return
        journalPreviews = viewModelScope.launch { loadJournalPreviewsWork(touched) }
    }

    suspend fun loadClientPreview(id: String, length: Int) {
        if (appLocked || !vault.value.opened) return
        val current = vault.value.snapshot.clients.firstOrNull { it.id == id } ?: return
        // Nothing to load when the stored preview already covers the requested length.
        if (current.contentLoaded || (current.previewAvailable && (length <= 300 || current.preview.length <= 300))) return
        try {
            repository.loadClient(id)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            setError(error.message ?: "Не удалось загрузить описание клиента")
        }
    }

    fun back() {
        if (busy) return
        navigationGeneration++
        stopPlayback()
        restorePreviousScreen()
    }

    private fun restorePreviousScreen() {
        val snapshot = vault.value.snapshot
        // Entries whose client or meeting is missing or deleted are dropped. When the trail runs
        // out, screen 0 is shown.
        while (navigationTrail.isNotEmpty()) {
            val target = navigationTrail.removeAt(navigationTrail.lastIndex)
            if (target.second != null && snapshot.clients.none { it.id == target.second && !it.deleted }) continue
            if (target.third != null && snapshot.meetings.none { it.id == target.third && !it.deleted }) continue
            applyScreen(target)
            return
        }
        applyScreen(Triple(0, null, null))
    }

    fun record(id: String) {
        // A second recording is never started while one is active or still saving.
        if (busy || RecordingService.state.value.active || RecordingService.state.value.saving) return
        startRecordingService(id)
    }

    private fun startRecordingService(id: String) {
        // This check sits outside the try, so a locked app throws instead of showing a notice.
        check(!appLocked) { "Сначала войдите в приложение" }
        stopPlayback()
        try {
            getApplication<Application>().startForegroundService(
                Intent(getApplication(), RecordingService::class.java)
                    .setAction("ru.calnerio.local.RECORD")
                    .putExtra("meetingId", id)
                    .putExtra("autoTranscribe", journalSettings.autoTranscribe && canTranscribe)
                    .putExtra("cleanTranscript", journalSettings.cleanTranscript)
                    .putExtra("speechProvider", journalSettings.speechProvider)
                    .putExtra("cleanerProvider", journalSettings.cleanerProvider)
                    .putExtra("keepAudio", journalSettings.keepAudioAfterTranscription),
            )
        } catch (error: Exception) {
            setError("Не удалось начать запись: ${error.message}")
        }
    }

    fun recordingAction(action: String) {
        getApplication<Application>().startService(
            Intent(getApplication(), RecordingService::class.java).setAction(action),
        )
    }

    fun play(reflection: Reflection) {
        // Playing the reflection that is already playing stops it.
        if (playingId == reflection.id) { stopPlayback(); return }
        if (RecordingService.state.value.active || RecordingService.state.value.saving) { setError("Сначала завершите запись"); return }
        stopPlayback()
        execute {
            val file = repository.audioForPlayback(reflection)
            playbackFile = file
            try {
                player = MediaPlayer().apply {
                    setDataSource(file.absolutePath)
                    prepare()
                    setOnCompletionListener { stopPlayback() }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    setOnErrorListener { _, _, _ -> stopPlayback(); setError("Не удалось воспроизвести аудио"); true }
                    start()
                }
                // This is set only after start() succeeds, so a failed start never leaves this
                // reflection marked as playing.
                playingId = reflection.id
            } catch (error: Exception) { stopPlayback(); throw error }
        }
    }

}
