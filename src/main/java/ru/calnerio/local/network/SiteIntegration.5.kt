package ru.calnerio.local.network

import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.storage.VaultRepository

class SiteIntegration(
  private val repository: VaultRepository,
  private val credentials: SiteCredentials,
  private val api: SiteGateway,
) {

  private var account: SiteAccount? = null
  private var vault: String? = null
  private val transcriptionMutex = Mutex()

  // Analysis flow: locks the transcription mutex, loads the meeting, asks the
  // site for the processing result, stores the analysis text and balance, and
  // records a failure when the same vault is still open.
  suspend fun analyze(id: String) {
    transcriptionMutex.withLock {
      val current = account ?: throw IllegalArgumentException("Войдите в аккаунт CalneRio в настройках")
      val s = vault
      val before = requireNotNull(repository.loadMeeting(id).observation)
      if (before.status == TranscriptionStatus.COMPLETE) return
      repository.updateObservation(id) { markProcessing(it) }
      try {
        val token = current.token
        val operation = before.operationId
        val application = api.processingStatus(token, operation)
        // before holds the status from before markProcessing, so this flag reflects the original
        // state. A new analysis is requested only when result yields null.
        val completed = ProcessingJobs.result(
          application,
          before.status != TranscriptionStatus.PROCESSING,
        ) ?: api.analyze(
          token,
          operation,
          JSONObject()
            .put("question", before.question)
            .put("materials", before.materials)
            .put("version", before.version)
            .put("max_minor", before.maxMinor)
            .also { if (before.purpose != "analysis") it.put("purpose", before.purpose) }
            .also { if (before.provider == "yandex") it.put("provider", "yandex") },
        )
        coroutineContext.ensureActive()
        // s was captured before the network calls. If the vault was switched meanwhile, the result
        // must not be written into the other vault, so both the field and the repository
        // fingerprint must still match.
        if (vault != s || repository.vaultFingerprint() != s) {
          throw IllegalStateException("Рабочая папка изменилась")
        }
        val text = completed.getString("text").trim()
        check(text.isNotEmpty()) { "Получен пустой ответ анализа" }
        repository.updateObservation(id, text) {
          applyAnalysis(
            completed,
            before,
            it,
          )
        }
        // Keeps the old balance when the response carries none.
        val nextBalance = ProcessingBalance.read(completed) ?: current.balance
        val updated = current.copy(
          balance = nextBalance,
        )
        account = updated
        credentials.save(s, updated)
      } catch (cancelled: CancellationException) {
        // Rethrown before the generic catch so that cancellation is never recorded as a failed
        // analysis.
        throw cancelled
      } catch (error: Exception) {
        // A failure is written only into the same still-open vault.
        if (vault == s && repository.state.value.opened &&
          repository.vaultFingerprint() == s
        ) {
          repository.updateObservation(id) { markFailed(error, before, it) }
        }
        throw error
      }
    }
  }

}
