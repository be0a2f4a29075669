package ru.calnerio.local

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.storage.ShareFiles

class MemoViewModel(application: Application) : AndroidViewModel(application) {
    val repository = (application as CalneRioApplication).repository
    val vault = repository.state
    // Bumped on every navigation request; deferred loads only navigate if it is still unchanged.
    internal var navigationGeneration = 0L

    fun shareClientJournal(client: Client, ids: Set<String>, includeName: Boolean, launch: (Intent) -> Unit) = execute {
        check(!appLocked && vault.value.opened) { "Сначала войдите в приложение" }
        require(ids.isNotEmpty()) { "Выберите записи" }
        launch(ShareFiles(getApplication()).journal(repository, client.id, ids, includeName))
    }

    fun showClient(id: String) {
        val generation = ++navigationGeneration
        // Tab 2 can't hold a client screen, so detail navigation falls back to tab 0.
        val target = Triple(tab.takeIf { it != 2 } ?: 0, id, null as String?)
        stopPlayback()
        if (vault.value.snapshot.clients.any { it.id == id && it.contentLoaded }) { navigate(target); return }
        execute {
            repository.loadClient(id)
            if (navigationGeneration == generation) navigate(target)
        }
    }
    fun showMeeting(m: Meeting) {
        // While an operation runs, a tap on a different screen is dropped unless that meeting's
        // content is already loaded.
        if (busy && currentScreen() != m.let { Triple(tab, it.clientId, it.id) }) {
            val loaded = vault.value.snapshot.meetings.firstOrNull { it.id == m.id && it.contentLoaded }
            if (loaded == null) return
        }
        val generation = ++navigationGeneration
        val target = Triple(tab.takeIf { it != 2 } ?: 0, m.clientId, m.id)
        stopPlayback()
        val meetingLoaded = vault.value.snapshot.meetings.any { it.id == m.id && it.contentLoaded }
        val ownerLoaded = vault.value.snapshot.clients.any { it.id == m.clientId && it.contentLoaded }
        if (meetingLoaded && ownerLoaded) { navigate(target); return }
        // While busy, this yields once and then gives up if a newer navigation request was made
        // meanwhile, so a stale tap never opens a screen.
        if (busy) viewModelScope.launch {
            yield()
            if (navigationGeneration != generation) return@launch
            execute { showMeetingNavigate(m, generation, target) }
        }
        else execute {
            // Both owner and meeting are loaded because the shortcut above needs both.
            repository.loadClient(m.clientId)
            repository.loadMeeting(m.id)
            if (navigationGeneration == generation) navigate(target)
        }
    }
    fun withMeeting(id: String, ready: (Meeting) -> Unit) = execute { withMeetingLoad(ready, id) }

    /**
     * [temporary] must be a "capture-" file in the cache "shared" directory.
     * It is deleted when the operation is rejected because another one is
     * running, and otherwise once the worker finishes or fails.
     */
    fun addPhotos(meetingId: String, uris: List<Uri>, temporary: java.io.File? = null) {
        // canonicalFile resolves ".." and symlinks, so the file must sit directly in
        // cacheDir/shared and not merely appear to.
        require(temporary == null ||
            (temporary.canonicalFile.parentFile ==
                File(getApplication<Application>().cacheDir, "shared").canonicalFile &&
                temporary.name.startsWith("capture-")))
        // The capture file is deleted here too; otherwise a rejected request would leave it in the
        // cache.
        if (busy) { temporary?.delete(); setError("Дождитесь завершения текущей операции"); return }
        execute {
            try {
                check(!appLocked && vault.value.opened) { "Сначала войдите в приложение" }
                uris.forEachIndexed { index, uri ->
                    repository.reportProgress("Добавление фотографий", index, uris.size)
                    repository.attachPhoto(meetingId, uri)
                }
            } finally {
                // Runs even when the lock check fails.
                temporary?.delete()
            }
        }
    }
}
