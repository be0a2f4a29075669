package ru.calnerio.local

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import ru.calnerio.local.domain.JournalPresentation
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.Observation
import ru.calnerio.local.domain.SyncStatus
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.network.SiteIntegration
import ru.calnerio.local.storage.VaultRepository

class MemoViewModel(
    application: Application,
    val repository: VaultRepository = VaultRepository(application),
    private val site: SiteIntegration = SiteIntegration(),
    private val onlineOverride: (() -> Boolean)? = null
) : AndroidViewModel(application) {
    private val connectivity =
        application.getSystemService(ConnectivityManager::class.java)
    fun quoteObservation(draft: Observation, provider: String, done: (Observation) -> Unit) = execute {
        repository.requireEntryCreation()
        // Size is counted in UTF-8 bytes, not characters: "Привет" is 6 characters but 12 bytes.
        val quote =
            site.analysisQuote(
                (draft.question + draft.materials).toByteArray(Charsets.UTF_8).size,
                draft.purpose,
                provider
            )
        // An empty provider in the quote means the default one.
        val quotedProvider =
            quote.optString("provider").ifBlank { "openai" }
        // A mismatch stops here, before the draft is handed back, so nothing goes to a provider
        // other than the one requested.
        if (quotedProvider != provider) {
            throw IllegalStateException(
                "Сервис анализа изменился. Обновите API CalneRio. Тексты не отправлены."
            )
        }
        // A summary is refused unless the quote also echoes the summary purpose.
        if (draft.purpose ==
            "summary" &&
            quote.optString("purpose") != "summary"
        ) {
            throw IllegalStateException(
                "Для свёртки требуется обновление мобильного API CalneRio. Записи не отправлены и кредиты не списаны."
            )
        }
        // The quoted version and max_minor are what createObservation later requires.
        done(
            draft.copy(
                version = quote.getString("version"),
                maxMinor = quote.getLong("max_minor"),
                estimate = quote.getString("estimate_credits"),
                max = quote.getString("max_credits"),
                model = quote.getString("model")
            )
        )
    }

    fun createObservation(
        client: String,
        draft: Observation,
        done: () -> Unit
    ) = execute {
        repository.requireEntryCreation()
        check(!vault.value.demo && siteEmail != null) { "Войдите в аккаунт CalneRio" }
        // Both fields are only set from a quote, so this rejects drafts that skipped
        // quoteObservation.
        require(draft.maxMinor > 0 && draft.version.isNotBlank()) {
            "Сначала рассчитайте стоимость"
        }
        // Source meetings of this client that exist and carry no observation yet, in source order.
        val selected =
            draft.sources.mapNotNull { source ->
                vault.value.snapshot.meetings.firstOrNull {
                    // Deleted meetings, meetings of other clients and meetings that already carry
                    // an observation are dropped, and unknown ids are skipped.
                    it.id == source.id && !it.deleted && it.clientId == client &&
                        it.observation == null
                }
            }
        // The observation attaches to the first qualifying meeting in journal order, or to nothing
        // when none qualify.
        val first = JournalPresentation.ordered(selected).firstOrNull()
        val dates = selected.map { it.date }.sorted()
        // Empty when no source meeting qualified.
        val materials =
            if (dates.isEmpty()) {
                ""
            } else {
                "Материалы: ${draft.sources.size} записей · " +
                    "${dates.first()} — ${dates.last()}"
            }
        val meeting =
            Meeting(
                clientId = client,
                syncStatus = SyncStatus.LOCAL_ONLY,
                observation =
                    draft.copy(
                        status = TranscriptionStatus.QUEUED
                    ),
                attachedToMeetingId = first?.id,
                attachedToDate = first?.date.orEmpty(),
                attachmentErrorMessage = materials
            )
        repository.saveMeeting(meeting)
        scheduledAudio.clear()
        done()
        showMeeting(meeting)
    }

    fun saveObservationComment(id: String, text: String) = execute {
        repository.updateObservation(id) { it.copy(conductorComment = text) }
        notice = "Комментарий сохранён"
    }

    fun retryObservation(id: String) = execute {
        repository.updateObservation(id) {
            // A completed observation is left untouched; any other status is requeued with its
            // error cleared.
            if (it.status == TranscriptionStatus.COMPLETE) it else
                it.copy(status = TranscriptionStatus.QUEUED, errorMessage = "")
        }
        scheduledAudio.clear()
    }

    // The override wins; otherwise the active network must be validated.
    private fun online(): Boolean =
        onlineOverride?.invoke() ?: runCatching {
            // An exception or a missing active network counts as offline.
            connectivity.getNetworkCapabilities(connectivity.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        }.getOrDefault(false)

    // Meeting id and job id of the first pending observation, reflection or photo recognition.
    private fun nextTranscription(): Pair<String, String>? =
        vault.value.snapshot.meetings.filter { !it.deleted }.firstNotNullOfOrNull { meeting ->
            meeting.observation
                ?.takeIf {
                    // Per meeting, in list order, the observation is checked first, then
                    // reflections, then photos.
                    it.status in
                        listOf(
                            TranscriptionStatus.QUEUED,
                            TranscriptionStatus.PROCESSING
                        )
                }
                ?.let { meeting.id to it.operationId }
                ?: (
                    if (meeting.contentLoaded) {
                        // Loaded content is scanned directly; otherwise the stored pending ids are
                        // used instead.
                        meeting.reflections.filter {
                            it.transcriptionStatus == TranscriptionStatus.QUEUED ||
                                it.transcriptionStatus == TranscriptionStatus.PROCESSING
                        }.map { it.id }
                    } else {
                        meeting.pendingTranscriptionIds
                    }
                ).firstOrNull()?.let { meeting.id to it }
                    ?: meeting.photos.firstOrNull {
                        it.ocrStatus == TranscriptionStatus.QUEUED ||
                            it.ocrStatus == TranscriptionStatus.PROCESSING
                    }?.let { meeting.id to it.id }
        }
}
