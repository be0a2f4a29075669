package ru.calnerio.local

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import ru.calnerio.local.backup.BackupConfig
import ru.calnerio.local.backup.BackupPreferences
import ru.calnerio.local.backup.BackupSchedule
import ru.calnerio.local.network.SubscriptionAccess
import ru.calnerio.local.storage.ArchiveStore
import ru.calnerio.local.storage.DemoArchiveStore
import ru.calnerio.local.storage.DeviceSession
import ru.calnerio.local.storage.FolderArchiveStore
import ru.calnerio.local.storage.VaultRepository
import ru.calnerio.local.storage.VaultState

// Opens the vault with a password, restores the remembered session and
// activates the backup profile for the opened folder.
class MemoViewModel(
    application: Application,
) : AndroidViewModel(application) {
    lateinit var repository: VaultRepository
        private set
    lateinit var vault: StateFlow<VaultState>
        private set
    internal lateinit var subscriptionAccess: SubscriptionAccess
    internal lateinit var preferences: SharedPreferences
    internal lateinit var deviceSession: DeviceSession

    fun enterWithPassword(password: String) {
        execute(true) {
            subscriptionAccess.load()
            val chars = password.toCharArray()
            try {
                // An already opened vault only re-checks the password instead of reopening its
                // store.
                if (vault.value.opened) {
                    repository.verifyPassword(chars)
                } else {
                    // Demo storage needs both the demo flag and a saved location; otherwise
                    // folderUri must be set or requireNotNull throws.
                    val useDemo = deviceSession.demo && deviceSession.location != null
                    val store: ArchiveStore = if (useDemo) {
                        DemoArchiveStore(getApplication())
                    } else {
                        FolderArchiveStore(getApplication(), requireNotNull(folderUri))
                    }
                    repository.open(store, chars, create = false, demo = useDemo)
                    rememberOpened()
                }
                authenticated()
                refreshPending()
                loadSite()
                refreshEditorDrafts()
            } finally {
                // Cleared in finally so the password copy is wiped even when open or verify
                // throws.
                chars.fill('\u0000')
            }
        }
    }

    private suspend fun rememberOpened() {
        refreshEditorDrafts()
        activateBackupProfile()
        if (!rememberUnlock) return
        // Failing to remember the session leaves the vault open and only shows a notice.
        try {
            val value = if (vault.value.demo) "demo" else requireNotNull(folderUri).toString()
            repository.rememberSession(deviceSession, value)
        } catch (ex: Exception) {
            setNotice("Папка открыта, но сохранить вход не удалось. При следующем запуске потребуется пароль.")
        }
    }

    private suspend fun activateBackupProfile() {
        // Demo vaults never get a backup profile.
        if (!vault.value.opened || vault.value.demo) return
        val source = folderUri?.toString() ?: return
        try {
            val context = getApplication<Application>()
            // Base64 fingerprint becomes lowercase hex for comparison with the saved profile;
            // masking keeps negative bytes two digits, e.g. bytes 0x0A, 0xFF give "0aff".
            val fingerprint = Base64.getDecoder()
                .decode(repository.vaultFingerprint())
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            // Activate the saved profile for this folder if it belongs to this vault and is not active yet.
            val selected: BackupConfig? = withContext(Dispatchers.IO) {
                // Preference reads and writes run on the IO dispatcher.
                val backupPreferences = BackupPreferences(context)
                backupPreferences.readForSource(source)
                    ?.takeIf { it.fingerprint == fingerprint && backupPreferences.read()?.source != source }
                    ?.also { backupPreferences.save(it) }
            }
            // The schedule is reconfigured only when a profile was newly activated.
            if (selected != null) {
                BackupSchedule.configure(context, selected)
            }
        } catch (ex: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a backup settings notice.
            throw ex
        } catch (ex: Exception) {
            setNotice("Папка открыта. Проверьте настройки резервирования: ${ex.message}")
        }
    }

    fun updateRememberUnlock(enabled: Boolean) {
        execute {
            preferences.edit().putBoolean("remember_unlock", enabled).apply()
        }
    }
}
