/*
 * Schedules background transcription work through WorkManager and, inside each worker run, drains
 * queued observation, audio and photo OCR jobs for one vault identified by a fingerprint. The
 * enqueue function packs the fingerprint and stored vault location into a unique,
 * network-constrained request. The worker later calls run, which reopens the repository if needed
 * and checks the vault and account. It then loops, picking one pending item per pass and calling
 * the site integration. The running job and the progress flow are shared state, and the Mutex
 * orders run against the reset in cancelAndAwait.
 */
package ru.calnerio.local.audio

import android.content.Context
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.calnerio.local.MemoApplication
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.diagnostics.LogProvider
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.network.ProcessingPendingException
import ru.calnerio.local.network.SiteCredentials
import ru.calnerio.local.network.SiteIntegration
import ru.calnerio.local.storage.DeviceSession
import ru.calnerio.local.storage.FolderArchiveStore
import ru.calnerio.local.storage.JournalPreferences

object TranscriptionWork {
    // Runs queued transcription, observation and photo OCR jobs one at a time under the gate.

    private const val TAG = "calnerio-transcription"

    private val gate = Mutex()
    /**
     * Backing progress flow; its completed counter survives across runs and cancellations, while
     * other fields are reset.
     */
    private val mutable = MutableStateFlow(TranscriptionProgress())
    /**
     * Job of the run currently holding the gate, kept so cancelAndAwait can cancel it; every exit
     * path of run sets it back to null.
     */
    private var running: Job? = null
    val state: StateFlow<TranscriptionProgress> = mutable.asStateFlow()

    /**
     * Work is unique per fingerprint, so repeated calls for the same vault chain onto one queue
     * instead of running in parallel; the vault location is read from DeviceSession when enqueued,
     * not when run.
     */
    fun enqueue(context: Context, fingerprint: String, delaySeconds: Long = 0) {
        try {
            val location = DeviceSession(context).location
            val request = OneTimeWorkRequestBuilder<TranscriptionWorker>()
                .setInputData(workDataOf("fingerprint" to fingerprint, "location" to location))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(TAG)
                .build()
            // With APPEND_OR_REPLACE, a new request waits behind pending work of the same name, or
            // replaces that chain if it already failed or was cancelled.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "$TAG-$fingerprint",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
        } catch (exception: Exception) {
            // Scheduling errors are only logged, so callers never see an exception from enqueue.
            Diagnostics.begin(LogOperation.TRANSCRIPTION, LogProvider.SITE).fail(exception)
        }
    }

    suspend fun cancelAndAwait(context: Context) {
        withContext(Dispatchers.IO) {
            // Waits on the cancel operation's result, a blocking call, which is why it runs on the
            // IO dispatcher before the in-process job is cancelled.
            WorkManager.getInstance(context).cancelAllWorkByTag(TAG).result.get()
        }
        running?.cancelAndJoin()
        // Taking the gate means this reset happens only after any active run has released it, so a
        // finishing run cannot overwrite the cleared progress.
        gate.withLock { mutable.value = TranscriptionProgress(completed = mutable.value.completed) }
    }

    internal suspend fun run(
        context: Context,
        fingerprint: String,
        location: String?,
        foreground: suspend () -> Unit,
    ): Boolean = gate.withLock {
        // A caller cancelled while waiting for the gate stops here before touching the repository.
        currentCoroutineContext().ensureActive()
        running = currentCoroutineContext()[Job]
        val application = context.applicationContext as MemoApplication
        val repository = application.repository
        try {
            // A closed repository is reopened only when the worker's location equals the current
            // session location and the session is not a demo; otherwise the job ends as done.
            if (!repository.state.value.opened) {
                val session = DeviceSession(context)
                if (location == null || session.location != location || session.demo) {
                    running = null
                    mutable.value = mutable.value.copy(audioId = null)
                    return@withLock true
                }
                val store = FolderArchiveStore(context, Uri.parse(location))
                repository.resume(store, session, location, demo = false)
            }
            // A job for another vault, or any demo vault, finishes quietly with true rather than
            // processing the wrong data.
            if (repository.state.value.demo || repository.vaultFingerprint() != fingerprint) {
                running = null
                mutable.value = mutable.value.copy(audioId = null)
                return@withLock true
            }
            val credentials = SiteCredentials(context)
            val site = SiteIntegration(repository, credentials, application.transcriptionGateway)
            site.load()
            // Without a loaded site account there is nothing to call, so the run ends as done.
            if (site.account == null) {
                running = null
                mutable.value = mutable.value.copy(audioId = null)
                return@withLock true
            }
            // The foreground callback runs only after every precondition has passed.
            foreground()
            // Both conditions are rechecked before each item, so closing or switching the vault
            // ends the loop after the current item.
            while (repository.state.value.opened &&
                repository.vaultFingerprint() == fingerprint
            ) {
                currentCoroutineContext().ensureActive()
                // Wait while a recording is active or being saved, then rescan the snapshot for the next job.
                while (true) {
                    // Polls every 200 ms until recording is neither active nor saving.
                    if (!RecordingService.state.value.active && !RecordingService.state.value.saving) break
                    delay(200)
                }
                // kind: 0 = audio reflection, 1 = photo OCR, 2 = observation.
                val work = repository.state.value.snapshot.meetings.firstNotNullOfOrNull { meeting ->
                    if (meeting.deleted) return@firstNotNullOfOrNull null
                    // Observation work comes first, then audio reflections, then photo OCR.
                    meeting.observation
                        ?.takeIf {
                            it.status == TranscriptionStatus.QUEUED ||
                                it.status == TranscriptionStatus.PROCESSING
                        }
                        ?.let { Triple(meeting.id, it.operationId, 2) }
                        ?: if (meeting.contentLoaded) {
                            meeting.reflections
                                .filter {
                                    it.transcriptionStatus == TranscriptionStatus.QUEUED ||
                                        it.transcriptionStatus == TranscriptionStatus.PROCESSING
                                }
                                .map { it.id }
                        } else {
                            // Content not loaded: use the stored pending ids.
                            meeting.pendingTranscriptionIds
                        }
                            .firstOrNull()
                            ?.let { Triple(meeting.id, it, 0) }
                        ?: meeting.photos.firstOrNull {
                            it.ocrStatus == TranscriptionStatus.QUEUED ||
                                it.ocrStatus == TranscriptionStatus.PROCESSING
                        }?.let { Triple(meeting.id, it.id, 1) }
                } ?: break
                val (meetingId, itemId, kind) = work
                val phase = when (kind) {
                    1 -> "Распознаём текст фотографии…"
                    2 -> "Готовим ИИ-наблюдение…"
                    else -> "Расшифровываем аудио…"
                }
                // Progress shows the item and a phase text picked by kind, carrying the completed
                // count forward.
                mutable.value = TranscriptionProgress(fingerprint, itemId, phase, mutable.value.completed)
                try {
                    // Processing settings are read for each job.
                    val processing = JournalPreferences(context)
                        .processing(
                            requireNotNull(site.account).id,
                            JournalPreferences(context).read(),
                        )
                    // Each call is awaited before the next scan, so the snapshot read on the next
                    // pass reflects its result.
                    when (kind) {
                        1 -> site.ocr(meetingId, itemId, processing.photoProvider)
                        2 -> site.analyze(meetingId)
                        else -> site.transcribe(
                            meetingId = meetingId,
                            reflectionId = itemId,
                            clean = processing.cleanTranscript,
                            speechProvider = processing.speechProvider,
                            cleanerProvider = processing.cleanerProvider,
                        )
                    }
                    // A success clears the current item and bumps completed, for example from 2 to
                    // 3.
                    mutable.value = TranscriptionProgress(
                        fingerprint,
                        null,
                        when (kind) {
                            1 -> "Текст фотографии добавлен во встречу"
                            2 -> "ИИ-наблюдение готово"
                            else -> "Расшифровка добавлена в текст встречи"
                        },
                        mutable.value.completed + 1,
                    )
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown so it is not reported as a processing failure.
                    throw exception
                } catch (exception: Exception) {
                    // Message priority: the server's pending message first, then a network message
                    // for IOException, then a message specific to the kind.
                    val message = when {
                        exception is ProcessingPendingException -> exception.message.orEmpty()
                        exception is IOException -> "Файл сохранён. Распознавание ждёт подключения."
                        kind == 2 -> "Наблюдение сохранено. Анализ не завершён."
                        kind == 1 -> "Фото сохранено. Распознавание не завершено: ${exception.message.orEmpty()}"
                        else -> "Аудио сохранено. Не удалось расшифровать; повтор — в меню аудио."
                    }
                    mutable.value = TranscriptionProgress(fingerprint, null, message, mutable.value.completed)
                    if (exception is ProcessingPendingException) {
                        // The pending exception's retryAfter becomes the delay in seconds of a
                        // fresh request under the same unique name. Returning true ends this run
                        // while that request waits.
                        enqueue(context, fingerprint, exception.retryAfter)
                        running = null
                        mutable.value = mutable.value.copy(audioId = null)
                        return@withLock true
                    }
                    if (exception is IOException) {
                        running = null
                        mutable.value = mutable.value.copy(audioId = null)
                        // An IOException is the only path that returns false.
                        return@withLock false
                    }
                    // Stop while the failed item's meeting still has queued or processing work;
                    // otherwise move on to the next item.
                    val meeting = repository.state.value.snapshot.meetings.find { it.id == meetingId }
                    if (meeting?.observation?.status in listOf(
                            TranscriptionStatus.QUEUED,
                            TranscriptionStatus.PROCESSING,
                        )
                    ) {
                        running = null
                        mutable.value = mutable.value.copy(audioId = null)
                        return@withLock true
                    }
                    // Covers meetings whose content is not loaded, where only stored pending ids
                    // are known.
                    if (meeting?.pendingTranscriptionIds?.contains(itemId) == true) {
                        running = null
                        mutable.value = mutable.value.copy(audioId = null)
                        return@withLock true
                    }
                    if (meeting?.reflections?.any {
                            it.id == itemId &&
                                (
                                    it.transcriptionStatus == TranscriptionStatus.QUEUED ||
                                        it.transcriptionStatus == TranscriptionStatus.PROCESSING
                                    )
                        } == true
                    ) {
                        running = null
                        mutable.value = mutable.value.copy(audioId = null)
                        return@withLock true
                    }
                    if (meeting?.photos?.any {
                            it.id == itemId &&
                                (
                                    it.ocrStatus == TranscriptionStatus.QUEUED ||
                                        it.ocrStatus == TranscriptionStatus.PROCESSING
                                    )
                        } == true
                    ) {
                        running = null
                        mutable.value = mutable.value.copy(audioId = null)
                        return@withLock true
                    }
                }
            }
            // Reached after the loop breaks on an empty queue or a vault change.
            running = null
            mutable.value = mutable.value.copy(audioId = null)
            true
        } catch (throwable: Throwable) {
            // Any throwable, including cancellation, still clears the running job and the current
            // item before propagating.
            running = null
            mutable.value = mutable.value.copy(audioId = null)
            throw throwable
        }
    }
}
