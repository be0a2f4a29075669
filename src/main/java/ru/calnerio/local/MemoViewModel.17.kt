package ru.calnerio.local

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import ru.calnerio.local.network.SubscriptionAccess
import ru.calnerio.local.storage.DemoArchiveStore
import ru.calnerio.local.storage.FolderArchiveStore
import ru.calnerio.local.storage.VaultRepository
import ru.calnerio.local.storage.VaultState

class MemoViewModel(application: Application) : AndroidViewModel(application) {
    private var folderInspection: Job? = null
    val repository = VaultRepository(application)
    private val vault: StateFlow<VaultState> = repository.state
    private val subscriptionAccess = SubscriptionAccess(application)
    private val preferences =
        application.getSharedPreferences("calnerio", Context.MODE_PRIVATE)

    private fun inspectFolder(uri: Uri) {
        // A newer selection supersedes any inspection still running, and the flag returns to
        // unknown so a stale result from the previous folder is not shown.
        folderInspection?.cancel()
        setFolderContainsArchive(null)
        folderInspection = viewModelScope.launch {
            try {
                val contains = withContext(Dispatchers.IO) { containsArchive(uri) }
                // Ignore the result if another folder was selected meanwhile.
                if (folderUri == uri) setFolderContainsArchive(contains)
            } catch (cause: CancellationException) {
                // Rethrown so that cancelling a superseded inspection is not reported as an
                // inaccessible folder.
                throw cause
            } catch (e: Exception) {
                setError("Папка недоступна. Выберите её снова через системное окно Android.")
            }
        }
    }

    fun selectFolder(uri: Uri) {
        // The folder cannot change while an operation runs or while a vault is open on it.
        if (busy || vault.value.opened) {
            setError("Сначала закройте текущую рабочую папку")
            return
        }
        execute {
            try {
                subscriptionAccess.load()
                // A persistable grant keeps access to the folder across restarts, which the URI
                // saved below relies on.
                getApplication<Application>().contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
                repository.requireFolder(FolderArchiveStore(getApplication(), uri))
                setFolderUri(uri)
                setError(null)
                setNotice(null)
                preferences.edit().putString("uri", uri.toString()).apply()
                // Runs after the folder URI is set, because the inspection keeps its result only
                // while that URI still matches.
                inspectFolder(uri)
            } catch (cause: IllegalStateException) {
                // An IllegalStateException from these steps surfaces its own message as an access
                // prompt rather than the generic error.
                setAccessPrompt(cause.message)
            } catch (e: Exception) {
                setError("Не удалось сохранить доступ к папке. Выберите локальную папку с разрешением на запись.")
            }
        }
    }

    fun open(password: String) = execute(busy = true) {
        subscriptionAccess.load()
        val uri = folderUri ?: throw IllegalArgumentException("Сначала выберите папку")
        val chars = password.toCharArray()
        try {
            repository.open(FolderArchiveStore(getApplication(), uri), chars, openPlain = true)
            authenticated()
            setFolderContainsArchive(true)
            rememberOpened()
        } finally {
            // The password copy is wiped even when opening fails.
            chars.fill('\u0000')
        }
        // Reached only if opening succeeded, since any exception skips these refreshes.
        refreshPending()
        loadSite()
        refreshEditorDrafts()
    }

    fun openDemo() = execute(busy = true) {
        val chars = DEMO_PASSWORD.toCharArray()
        try {
            repository.open(
                store = DemoArchiveStore(getApplication()),
                password = chars,
                openPlain = true,
                createIfMissing = true,
            )
        } finally {
            chars.fill('\u0000')
        }
        authenticated()
        repository.seedDemo()
        rememberOpened()
        refreshPending()
        loadSite()
    }

    private companion object {
        const val DEMO_PASSWORD = "calnerio-demo-only"
    }
}
