package ru.calnerio.local.network

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.diagnostics.LogProvider
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.domain.newId
import ru.calnerio.local.storage.VaultRepository

class SiteIntegration(
    private val repository: VaultRepository,
    private val credentials: SiteCredentials,
    private val api: SiteGateway
) {
    private var account: SiteAccount? = null
    private var vault: String? = null
    private val transcriptionMutex = Mutex()

    suspend fun transcribe(meetingId: String, reflectionId: String, clean: Boolean, provider: String, cleaner: String): Unit = Diagnostics.trace(
        LogOperation.TRANSCRIPTION, LogProvider.SITE
    ) {
        // Holding the lock for the whole run means two calls cannot both reserve and upload the
        // same reflection at once.
        transcriptionMutex.withLock {
            var audioFile: File? = null
            val token = processingAccount()
            // Snapshot of the vault, compared after the awaits.
            val accountVault = vault
            val reflection = repository.loadMeeting(meetingId).reflections.first { it.id == reflectionId }
            if (reflection.transcriptionStatus == TranscriptionStatus.COMPLETE) {
                if (!reflection.keepAfterTranscription) repository.completeTranscription(meetingId, reflectionId, "")
                return@trace
            }
            val updated = repository.updateReflection(meetingId, reflectionId) {
                // A reflection that already has an operation id is resumed under that id, so a
                // retry polls the existing server job instead of starting a new one. Options
                // missing on a resumed row fall back to "openai" and clean = true.
                val reserved = it.operationId != null
                it.copy(
                    operationId = it.operationId ?: newId(), transcriptionStatus = TranscriptionStatus.PROCESSING,
                    transcriptionClean = if (reserved) it.transcriptionClean ?: true else it.transcriptionClean ?: clean,
                    speechProvider = it.speechProvider ?: if (reserved) "openai" else provider,
                    cleanerProvider = it.cleanerProvider ?: if (reserved) "openai" else cleaner
                )
            }
            try {
                val status = api.processingStatus(token.token, requireNotNull(updated.operationId))
                val result = ProcessingJobs.result(status, reflection.transcriptionStatus != TranscriptionStatus.PROCESSING)
                    ?: run {
                        if (!token.access.permits(requireNotNull(updated.speechProvider), "stt") ||
                            (updated.transcriptionClean == true && !token.access.permits(requireNotNull(updated.cleanerProvider), "text"))) {
                            error("Выбранная модель недоступна. Обновите сведения аккаунта.")
                        }
                        audioFile = repository.audioForPlayback(updated)
                        api.transcribe(
                            token.token, requireNotNull(updated.operationId), requireNotNull(audioFile), updated.durationMs,
                            requireNotNull(updated.transcriptionClean),
                            requireNotNull(updated.speechProvider), requireNotNull(updated.cleanerProvider)
                        )
                    }
                // If the coroutine was cancelled while awaiting the server, it stops here before
                // anything is saved.
                coroutineContext.ensureActive()
                // The network calls suspend, so the open vault may have changed. The result must
                // not be written into a different vault.
                if (vault != accountVault || repository.vaultFingerprint() != accountVault) error("Рабочая папка изменилась")
                repository.completeTranscription(meetingId, reflectionId, result.getString("text"))
                val minutes = result.getInt("minutes_available")
                // The stored balance is kept when the result carries none.
                account = token.copy(minutesAvailable = minutes, balance = ProcessingBalance.read(result) ?: token.balance)
                credentials.save(vault, getAccount()!!)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // Record the failure only while the same vault is still open.
                if (vault == accountVault && repository.state.value.opened && repository.vaultFingerprint() == accountVault) {
                    repository.updateReflection(meetingId, reflectionId) {
                        // A COMPLETE row is left alone. An IOException keeps PROCESSING when the
                        // server accepted the job or it was already running, and otherwise
                        // requeues it. Any other error marks it FAILED.
                        if (it.transcriptionStatus == TranscriptionStatus.COMPLETE) it else it.copy(
                            transcriptionStatus =
                                if (failure is IOException && (failure is ProcessingPendingException && failure.accepted ||
                                        reflection.transcriptionStatus == TranscriptionStatus.PROCESSING))
                                    TranscriptionStatus.PROCESSING
                                else if (failure is IOException) TranscriptionStatus.QUEUED
                                else TranscriptionStatus.FAILED
                        )
                    }
                }
                throw failure
            } finally {
                // The audio file is deleted on every exit path.
                audioFile?.delete()
            }
        }
    }
}
