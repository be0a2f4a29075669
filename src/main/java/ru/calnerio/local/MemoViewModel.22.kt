package ru.calnerio.local

import android.app.Application
import android.content.Context
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.calnerio.local.analytics.UsageApi
import ru.calnerio.local.audio.PendingAudio
import ru.calnerio.local.audio.RecordingService
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogMetric
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.network.SiteGateway
import ru.calnerio.local.storage.VaultRepository

class MemoViewModel @JvmOverloads @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class) constructor(
    app: Application,
    gateway: SiteGateway = SiteGateway(),
    private val networkCapture: Boolean = false,
    private val networkOnline: (() -> Boolean)? = null,
) : AndroidViewModel(app) {
    val repository = VaultRepository(app)
    private val usageApi = UsageApi(gateway)
    private var usageJob: Job? = null
    private val connectivity =
        app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            resumeAutoSync(fetchUsageImmediately = true)
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // Only a validated network resumes sync here; onAvailable already resumes once, and
            // this callback may fire many times per network.
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                resumeAutoSync(fetchUsageImmediately = true)
            }
        }
    }

    private var player: MediaPlayer? = null
    private var playbackFile: File? = null
    private var obsoleteFieldCleanup: Job? = null
    private var journalPreviews: Job? = null

    fun stopPlayback() {
        // The player is released and its temporary file deleted, so calling this again with
        // nothing playing does nothing.
        player?.release()
        player = null
        playbackFile?.delete()
        playbackFile = null
        playingId = null
    }

    fun refreshPending() {
        pending = RecordingService.pending(getApplication())
    }

    fun recover(item: PendingAudio) = execute(work = {
                val active = RecordingService.state.value
                if (active.active || active.saving) error("Сначала завершите запись")
                if (!vault.value.snapshot.meetings.any { !it.deleted && it.id == item.meetingId })
                    error("Откройте рабочую папку, к которой относится запись")
                val seconds = withContext(Dispatchers.IO) { durationOf(item) }
                repository.attachRecording(item.meetingId, item.file, seconds, item.autoTranscribe, item.clean, keepAudio = item.keepAudio, provider = item.speechProvider, cleanerProvider = item.cleanerProvider)
                withContext(Dispatchers.IO) { removeRecovered(item) }
                refreshPending()
                notice = "Аудиорефлексия восстановлена"
            })

    fun exportText(uri: Uri, meeting: Meeting) = execute(work = {
                withContext(Dispatchers.IO) {
                    // A null output stream throws inside execute and becomes the generic error
                    // message, because that exception has no message.
                    getApplication<Application>().contentResolver.openOutputStream(uri)!!.bufferedWriter().use { writer ->
                        writer.appendLine("# ${meeting.topic}")
                        writer.appendLine()
                        writer.appendLine(meeting.notes)
                        // The transcript section is written only when the transcript is not blank.
                        meeting.transcript.takeIf(String::isNotBlank)?.let {
                            writer.appendLine(); writer.appendLine()
                            writer.appendLine("## Транскрипция")
                            writer.appendLine(it)
                        }
                    }
                }
                notice = "Текст экспортирован в незашифрованный Markdown-файл"
            })

    // Runs one local action at a time, records diagnostics and starts follow-up work after success.
    private fun execute(syncAfter: Boolean = false, localChange: Boolean = false, work: suspend () -> Unit) {
        // A call made while another action is running is dropped, not queued, so only one action
        // at a time touches the repository.
        if (busy) return
        viewModelScope.launch {
            busy = true
            error = null
            val started = SystemClock.elapsedRealtime()
            val operation = Diagnostics.begin(LogOperation.LOCAL_ACTION)
            var completed = false
            try {
                work()
                completed = true
                operation.metric(LogMetric.DIRECTORY_QUERIES, repository.directoryQueries)
                operation.finish()
            } catch (error: CancellationException) {
                operation.fail(error)
                throw error
            } catch (error: Exception) {
                operation.fail(error)
                this@MemoViewModel.error = error.message ?: "Не удалось выполнить действие"
            } finally {
                localOperationMs = SystemClock.elapsedRealtime() - started
                repository.clearProgress()
                busy = false
            }
            Diagnostics.state(
                LogOperation.LOCAL_ACTION,
                mapOf(
                    LogMetric.CLIENTS to vault.value.snapshot.clients.size.toLong(),
                    LogMetric.MEETINGS to vault.value.snapshot.meetings.size.toLong(),
                ),
            )
            // Follow-up work starts only after the action succeeds; sync runs only for actions
            // that ask for it.
            if (completed && syncAfter) requestAutoSync(localChange)
            if (completed) requestAutoTranscription()
            if (completed) cleanObsoleteFields()
            if (completed) requestUsageReport()
        }
    }

    override fun onCleared() {
        usageApi.cancel()
        usageJob?.cancel()
        journalPreviews?.cancel()
        cancelAutoSync()
        obsoleteFieldCleanup?.cancel()
        // Ошибку снятия callback игнорируем.
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        stopPlayback()
        super.onCleared()
    }
}
