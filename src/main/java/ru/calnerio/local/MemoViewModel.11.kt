package ru.calnerio.local

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import ru.calnerio.local.audio.RecordingService
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.Observation
import ru.calnerio.local.domain.ObservationSelection
import ru.calnerio.local.domain.ObservationSource
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.domain.newId
import ru.calnerio.local.domain.now
import ru.calnerio.local.storage.VaultRepository

class MemoViewModel(application: Application) : AndroidViewModel(application) {
    val repository = VaultRepository(application)
    private val scheduledAudio = mutableSetOf<String>()

    fun transcribe(meetingId: String, reflectionId: String) = execute {
        // A running or still-saving recording blocks queuing, so transcription never starts on a
        // file that is still being written.
        if (appLocked || RecordingService.state.value.active || RecordingService.state.value.saving) {
            error("Сначала завершите аудиозапись")
        }
        stopPlayback()
        repository.updateReflection(meetingId, reflectionId) { item ->
            if (item.transcriptionStatus == TranscriptionStatus.COMPLETE) return@updateReflection item
            // Settings fill only fields that are still null. An item with an operationId keeps its
            // own keep-audio flag, and its missing providers default to "openai".
            item.copy(
                transcriptionStatus = TranscriptionStatus.QUEUED,
                transcriptionClean = item.transcriptionClean ?: journalSettings.cleanTranscript,
                keepAfterTranscription = if (item.operationId == null) journalSettings.keepAudioAfterTranscription else item.keepAfterTranscription,
                speechProvider = item.speechProvider
                    ?: if (item.operationId != null) "openai" else journalSettings.speechProvider,
                cleanerProvider = item.cleanerProvider
                    ?: if (item.operationId == null) journalSettings.cleanerProvider else "openai"
            )
        }
        scheduledAudio.clear()
    }

    fun recognizePhoto(meetingId: String, photoId: String) = execute {
        if (appLocked || vault.value.demo) error("Для распознавания выберите собственную рабочую папку")
        if (siteEmail == null) error("Войдите в аккаунт CalneRio в настройках")
        repository.updatePhoto(meetingId, photoId) { photo ->
            if (photo.ocrStatus == TranscriptionStatus.COMPLETE) return@updatePhoto photo
            val provider = photo.ocrProvider ?: if (photo.operationId != null) {
                "openai"
            } else {
                journalSettings.photoProvider
            }
            // An existing operationId is kept; a new one is assigned only when it is missing.
            photo.copy(
                ocrStatus = TranscriptionStatus.QUEUED,
                operationId = photo.operationId ?: newId(),
                ocrProvider = provider
            )
        }
        scheduledAudio.clear()
        notice = "Фото сохранено в очереди распознавания. Результат дополнит текст встречи."
    }

    fun prepareObservation(
        client: String,
        ids: Set<String>,
        question: String,
        purpose: String = "analysis",
        done: (Observation) -> Unit
    ) = execute {
        repository.requireEntryCreation()
        val created = now()
        if (vault.value.demo) error("Выберите свою рабочую папку")
        // The limit counts UTF-8 bytes, not characters: 4,000 Cyrillic letters at 2 bytes each
        // already reach 8,000.
        require(question.isNotBlank() && question.toByteArray().size <= 8_000) { "Укажите вопрос: до 8 КБ текста" }
        require(ids.isNotEmpty()) { "Выберите хотя бы одну запись" }
        val selected = mutableListOf<Meeting>()
        var bytes = 0
        ids.forEachIndexed { index, id ->
            repository.reportProgress("Подготовка выбранных записей", index, ids.size)
            val meeting = repository.loadMeeting(id)
            require(meeting.clientId == client && !meeting.deleted) { "Выбранная запись недоступна" }
            require(meeting.observation == null || meeting.observation.status == TranscriptionStatus.COMPLETE) {
                "Выберите завершённые наблюдения"
            }
            // The running total is checked after each meeting, so an oversized selection fails
            // before the remaining meetings are loaded.
            bytes += meeting.markdown.toByteArray().size
            require(bytes <= 1_000_000) {
                "Выбранная история больше 1 МБ. Выберите меньший период или сначала подготовьте сводки по частям. Тексты не отправлены."
            }
            selected += meeting
        }
        val materials = ObservationSelection.materials(selected)
        // The assembled materials plus the question are checked again, because their size can
        // differ from the sum of the markdown texts.
        require((materials + question).toByteArray().size <= 1_000_000) {
            "Выбранная история больше 1 МБ. Выберите меньший период или сначала подготовьте сводки по частям. Тексты не отправлены."
        }
        require(purpose == "analysis" || purpose == "summary")
        if (purpose == "summary") {
            // A summary may only use sources that carry no earlier observation.
            require(selected.all { it.observation == null }) {
                "Для новой сводки выберите исходные встречи и супервизии, без прежних ИИ-ответов"
            }
        }
        // The answer, provider, model and cost are left empty here. This only builds the request
        // and sends nothing.
        done(
            Observation(
                question = question.trim(),
                materials = materials,
                sources = selected.map {
                    ObservationSource(
                        it.id,
                        ObservationSelection.sourceLabel(it),
                        it.revision,
                        it.modifiedAt,
                        it.observation != null,
                        ObservationSelection.fingerprint(it)
                    )
                },
                created = created,
                client = "",
                cost = 0L,
                provider = "",
                model = "",
                answer = "",
                purpose = purpose
            )
        )
    }

}
