package ru.calnerio.local.network

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import ru.calnerio.local.domain.Observation
import ru.calnerio.local.domain.Photo
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.domain.newId
import ru.calnerio.local.storage.VaultRepository

// OCR flow for a photo, running under the transcription mutex, plus the helpers that mark
// observations and photos after a result or failure.
class SiteIntegration(
    private val sessionToken: String,
    private val repository: VaultRepository,
    private val credentials: SiteCredentials,
    private val api: SiteGateway,
) {
    private var session: String = sessionToken
    private var account: SiteAccount? = null
    private var vault: String = ""
    private val transcriptionMutex = Mutex()
    suspend fun ocr(meetingId: String, photoId: String, provider: String = "yandex") {
        transcriptionMutex.withLock {
            val currentAccount = processingAccount()
            // Snapshot of the vault, compared again before the result is written.
            val currentVault = vault
            val currentMeeting = repository.loadMeeting(meetingId)
            val photo = currentMeeting.photos.first { it.id == photoId }
            // An already completed photo is left untouched and no request is made.
            if (photo.ocrStatus == TranscriptionStatus.COMPLETE) return
            val operationPhoto = repository.updatePhoto(meetingId, photoId) {
                // An existing operation id is kept so a retry asks the server about the same job
                // instead of starting a new one.
                val attemptId = it.operationId ?: newId()
                // A reused operation id with no recorded provider falls back to "openai", not the
                // requested provider; a recorded provider always wins over the argument.
                val operationProvider = it.ocrProvider ?: if (it.operationId != null) "openai" else provider
                it.copy(operationId = attemptId, ocrStatus = TranscriptionStatus.PROCESSING, ocrProvider = operationProvider)
            }
            var temporaryImage: java.io.File? = null
            try {
                val operationId = requireNotNull(operationPhoto.operationId)
                val status = api.processingStatus(currentAccount.token, operationId)
                // When ProcessingJobs.result returns null, a fresh OCR request is sent under the
                // same operation id.
                val result = ProcessingJobs.result(status, photo.ocrStatus != TranscriptionStatus.PROCESSING) ?: run {
                    val access = currentAccount.access
                    val selectedProvider = requireNotNull(operationPhoto.ocrProvider)
                    if (!access.permits(selectedProvider, "ocr")) error("Распознавание фото выбранным сервисом недоступно. Обновите сведения аккаунта.")
                    // Deleted in finally, on success or failure.
                    temporaryImage = repository.photoForProcessing(operationPhoto)
                    api.ocr(currentAccount.token, operationId, requireNotNull(temporaryImage), selectedProvider)
                }
                // A cancellation that arrives after the request returns stops here, before the
                // result or balance is stored.
                coroutineContext.ensureActive()
                // Drop the result if the working vault was switched while the request ran.
                if (vault != currentVault || repository.vaultFingerprint() != currentVault) error("Рабочая папка изменилась")
                repository.completePhotoOcr(meetingId, photoId, result.getString("text"))
                // If the result carries no balance, the previous balance is kept.
                val charged = ProcessingBalance.read(result) ?: currentAccount.balance
                val updated = currentAccount.copy(balance = charged)
                account = updated
                credentials.save(currentVault, updated)
            } catch (mistake: CancellationException) { throw mistake }
            catch (e: Exception) { if (vault == currentVault && repository.state.value.opened && repository.vaultFingerprint() == currentVault) repository.updatePhoto(meetingId, photoId) { markPhotoFailed(e, photo, it) }; throw e }
            finally { temporaryImage?.delete() }
        }
    }

    private fun markObservationProcessing(observation: Observation): Observation = observation.copy(status = TranscriptionStatus.PROCESSING, errorMessage = "")
    private fun markObservationCompleted(result: JSONObject, before: Observation, observation: Observation): Observation = observation.copy(status = TranscriptionStatus.COMPLETE, creditsCharged = result.optString(if (before.provider == "yandex") "yandex_charged_credits" else "credits_charged"), errorMessage = "")
    private fun markObservationFailed(failure: Exception, before: Observation, observation: Observation): Observation {
        // A completed observation is never downgraded by a later failure.
        if (observation.status == TranscriptionStatus.COMPLETE) return observation
        // An IOException becomes PROCESSING when the server accepted the job or the photo was
        // already processing, else QUEUED; other errors become FAILED with the message cut to 500
        // characters.
        val accepted = (failure as? ProcessingPendingException)?.accepted == true || before.status == TranscriptionStatus.PROCESSING
        val retry = failure is java.io.IOException
        return observation.copy(status = if (retry) if (accepted) TranscriptionStatus.PROCESSING else TranscriptionStatus.QUEUED else TranscriptionStatus.FAILED, errorMessage = if (retry) "" else failure.message.orEmpty().take(500))
    }
    private fun markPhotoFailed(failure: Exception, before: Photo, photo: Photo): Photo {
        if (photo.ocrStatus == TranscriptionStatus.COMPLETE) return photo
        val accepted = (failure as? ProcessingPendingException)?.accepted == true || before.ocrStatus == TranscriptionStatus.PROCESSING
        val retry = failure is java.io.IOException
        return photo.copy(ocrStatus = if (retry) if (accepted) TranscriptionStatus.PROCESSING else TranscriptionStatus.QUEUED else TranscriptionStatus.FAILED)
    }
}
