/*
 * Restores an encrypted backup into a user-chosen folder and then switches the app's open
 * repository over to it. BackupEngine first writes the backup into a FolderArchiveStore on the
 * granted URI. Only after that returns are background jobs cancelled and joined, the old
 * repository closed and its session forgotten, and the repository reopened on the new folder with
 * the same password. The backup configuration is then rewritten for the restored folder with its
 * new key and fingerprint, and the schedule is reconfigured.
 */
package ru.calnerio.local

import android.app.Application
import android.content.Intent
import android.net.Uri
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calnerio.local.audio.RecordingService
import ru.calnerio.local.backup.BackupConfig
import ru.calnerio.local.backup.BackupEngine
import ru.calnerio.local.backup.BackupSchedule
import ru.calnerio.local.backup.backupLocation
import ru.calnerio.local.backup.copyFolderName
import ru.calnerio.local.backup.workingFolderName
import ru.calnerio.local.storage.FolderArchiveStore
import ru.calnerio.local.storage.WorkingFolderAccess
import ru.calnerio.local.storage.folderDisplayPath

/**
 * Suspends. Nothing is changed if a recording is active or saving, and done runs only after the
 * new configuration is saved and scheduled.
 */
internal suspend fun restoreCloudBackup(
    password: String,
    model: MemoViewModel,
    uri: Uri,
    config: BackupConfig,
    name: String,
    done: () -> Unit
) {
    val recording = RecordingService.state.value
    if (recording.active || recording.saving) {
        error("Сначала завершите аудиозапись")
    }
    // A char array is used so the outer finally can overwrite it, which a String does not allow.
    val secret = password.toCharArray()
    try {
        // A persistable grant keeps access to the folder after a restart, which matters because
        // its URI is stored in preferences below.
        model.getApplication<Application>().contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        val store = FolderArchiveStore(model.getApplication<Application>(), uri)
        model.subscriptionAccess.load()
        val engine = BackupEngine(model.getApplication<Application>())
        engine.restore(
            config = config,
            name = name,
            password = secret,
            target = store,
            status = { message -> model.repository.reportProgress(message) },
            admitHeader = { key ->
                model.workingFolderAccess.requireOpen(WorkingFolderAccess.identity(key))
            }
        )
        // The jobs are captured before cancelling so each can be joined. Cancel only requests a
        // stop, and join waits for them to finish before the repository is closed.
        val background = listOfNotNull(
            model.autoSync,
            model.obsoleteFieldCleanup,
            model.journalPreviews,
            model.folderInspection
        )
        model.cancelAutoSync()
        model.cancelAutoTranscriptions()
        model.obsoleteFieldCleanup?.cancel()
        model.journalPreviews?.cancel()
        model.folderInspection?.cancel()
        background.forEach { job -> job.join() }
        model.stopPlayback()
        model.goToJournal()
        // The repository is closed and the session remembered under the old key is forgotten; it is reopened
        // without creating a container.
        model.repository.close()
        model.site.clear()
        withContext(Dispatchers.IO) { restoreCloudBackupForget(model) }
        model.folderUri = uri
        model.preferences.edit().putString("uri", uri.toString()).apply()
        model.repository.open(store, secret, create = false)
        model.authenticated()
        model.folderContainsArchive = true
        model.rememberOpened()
        model.refreshPending()
        model.loadSite()
        val backupKey = model.repository.backupKey()
        try {
            // The fingerprint comes in as Base64 and is turned into lowercase hex with two digits
            // per byte; for example, bytes 0x0A and 0xFF become "0aff".
            val fingerprint = Base64.getDecoder().decode(model.repository.vaultFingerprint())
                .joinToString("") { "%02x".format(it) }
            val restored = config.copy(
                source = uri.toString(),
                key = Base64.getEncoder().encodeToString(backupKey),
                fingerprint = fingerprint,
                sourceName = workingFolderName(folderDisplayPath(uri)),
                copyFolder = backupLocation(name).folder ?: copyFolderName(
                    workingFolderName(folderDisplayPath(uri)),
                    fingerprint,
                    uri.toString()
                )
            )
            withContext(Dispatchers.IO) { restoreCloudBackupSave(model, restored) }
            BackupSchedule.configure(model.getApplication<Application>(), restored)
        } finally {
            // Wipe the raw key bytes once they are no longer needed
            backupKey.fill(0)
        }
        done()
        model.notice =
            "Клиенты, записи, аудио и фотографии восстановлены. Вход на сайт нужно выполнить заново."
    } finally {
        // This runs even when the restore or the reopening throws, so the password characters
        // never outlive the call.
        secret.fill('\u0000')
    }
}
