/*
 * Keeps a local working folder in step with a site account, and sends recordings, photos and
 * meeting questions to the site for transcription, OCR and analysis. Everything starts with load,
 * which reads the folder fingerprint, the stored integration JSON and the saved account; login,
 * setEnabled and the sync calls then work on that state. A sync pass compares the repository
 * snapshot with the last agreed baseline and sends the difference through the gateway. It then
 * merges the reply into a new baseline and either applies remote records or stops with conflicts,
 * which resolve settles one at a time. The processing calls share one mutex, mark their item as in
 * progress before contacting the site, and after each await check that the account and folder are
 * unchanged before writing results.
 */
package ru.calnerio.local.network

import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.diagnostics.LogProvider
import ru.calnerio.local.domain.Observation
import ru.calnerio.local.domain.Photo
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.domain.newId
import ru.calnerio.local.domain.now
import ru.calnerio.local.storage.VaultRepository

/**
 * Holds in memory the account, the integration state and the baseline cache for one working folder
 * at a time. Call load again after the folder changes, because vault is only set there.
 */
@Suppress("TooManyFunctions")
class SiteIntegration(
    private val repository: VaultRepository,
    private val credentials: SiteCredentials,
    private val api: SiteGateway = SiteApi(),
) {
    /**
     * Active account, or null when logged out or when the stored account belongs to a different
     * linked account id.
     */
    var account: SiteAccount? = null
        private set
    /**
     * Conflicts from the last sync pass that stopped; resolve removes entries by remote key.
     */
    var conflicts: List<SyncConflict> = emptyList()
        private set
    /**
     * Durations of the three phases of the last completed pass; a pass that stops on conflicts
     * leaves the old value.
     */
    var timings: SyncTimings? = null
        private set
    /**
     * Mirrors the "enabled" flag of the persisted state; set by load, setEnabled, logout and
     * clear.
     */
    var enabled = false
        private set

    /**
     * Merged baseline from an exchange that ended in conflicts, kept so resolve can pick up client
     * records that are not yet local.
     */
    private var conflictRecords: List<RemoteRecord> = emptyList()
    /**
     * Integration JSON persisted through the repository, holding "enabled", "accountId",
     * optionally "lastSync" and, in older data, "baseline".
     */
    private var state = JSONObject()
    /**
     * Fingerprint of the open working folder, compared with repository.vaultFingerprint() to
     * detect a folder switch during long calls.
     */
    private var vault = ""
    /**
     * Time of the last successful sync pass, read through lastSync.
     */
    private var completedSync = ""
    // Кэш базы синхронизации, прочитанной или записанной последней.
    private var cachedBaseline: List<RemoteRecord>? = null
    internal val exchangeMutex = Mutex()
    /**
     * Serializes analyze, ocr and transcribe, so one instance runs only one processing job at a
     * time.
     */
    private val transcriptionMutex = Mutex()

    /**
     * Requires a logged-in account and passes its token with the currency to the gateway; the
     * returned JSON is not interpreted here.
     */
    suspend fun creditHistory(currency: String): JSONObject {
        val current = requireNotNull(account) { "Войдите в аккаунт CalneRio" }
        return api.creditHistory(current.token, currency)
    }

    /**
     * Resets only the in-memory fields; nothing on disk or in credentials is touched.
     */
    fun clear() {
        account = null
        enabled = false
        conflicts = emptyList()
        conflictRecords = emptyList()
        cachedBaseline = null
        state = JSONObject()
        vault = ""
        completedSync = ""
        timings = null
    }

    /**
     * Rebuilds all in-memory state for the folder the repository has open; clear runs first so
     * nothing from a previous folder survives.
     */
    suspend fun load() {
        clear()
        vault = repository.vaultFingerprint()
        state = repository.readIntegration() ?: JSONObject()
        cachedBaseline = null
        // The old state format kept the baseline inline. It is moved to its own store and removed
        // from the state, and the state is persisted right away, so the move happens once.
        if (state.has("baseline")) {
            // Старая база из состояния переносится в отдельное хранилище.
            repository.reportProgress("Обновление данных синхронизации")
            repository.writeSyncBaseline(state.getJSONArray("baseline"))
            state.remove("baseline")
            persist()
        }
        enabled = state.optBoolean("enabled")
        account = credentials.read(vault)
        // Credentials hold the newer sync time; the state value is read only when credentials
        // return an empty string.
        completedSync = credentials.lastSync(vault).ifEmpty { state.optString("lastSync") }
        // A stored account that does not match the account id linked to this folder is ignored,
        // which leaves the user logged out for this folder.
        if (account != null && state.optString("accountId").isNotEmpty() &&
            state.optString("accountId") != account!!.id
        ) {
            account = null
        }
        conflicts = emptyList()
    }

    /**
     * Reads and decodes the stored baseline only on the first call after load or clear; later
     * calls return the cached list.
     */
    private suspend fun baseline(): List<RemoteRecord> {
        cachedBaseline?.let { return it }
        val decoded = SyncPayload.decode(repository.readSyncBaseline())
        cachedBaseline = decoded
        return decoded
    }

    /**
     * Writes the baseline and replaces the cache only when SyncPayload.sameBaseline reports a
     * difference, so a pass with no changes causes no write.
     */
    private suspend fun saveBaseline(records: List<RemoteRecord>) {
        // Неизменившаяся база не переписывается.
        if (SyncPayload.sameBaseline(baseline(), records)) return
        repository.writeSyncBaseline(JSONArray(records.map { it.json() }))
        cachedBaseline = records
    }

    private suspend fun persist() {
        repository.writeIntegration(state)
    }

    /**
     * Demo data cannot be linked. A folder already linked to another account id refuses any other
     * login, and a first login binds the folder to the new account.
     */
    suspend fun login(
        email: String,
        password: String
    ) {
        if (repository.state.value.demo) {
            throw IllegalStateException("Учебные примеры нельзя связывать с реальным аккаунтом")
        }
        val freshAccount = api.login(email, password)
        val linkedAccount = state.optString("accountId")
        if (linkedAccount.isNotEmpty() && linkedAccount != freshAccount.id) {
            // Drop the session just opened for the foreign account before refusing it
            runCatching { api.logout(freshAccount.token) }
            throw IllegalArgumentException(
                "Эта папка связана с другим аккаунтом. Для другого аккаунта выберите отдельную рабочую папку."
            )
        }
        // The link is persisted before the credentials are saved, so the folder stays bound to
        // this account even if saving the credentials throws.
        state.put("accountId", freshAccount.id)
        persist()
        credentials.save(vault, freshAccount)
        account = freshAccount
    }

    /**
     * The remote logout is best effort; the local credentials, the enabled flag and the conflicts
     * are cleared whether or not it succeeds.
     */
    suspend fun logout() {
        account?.let { current ->
            runCatching { api.logout(current.token) }
        }
        credentials.forget(vault)
        account = null
        enabled = false
        state.put("enabled", false)
        persist()
        conflicts = emptyList()
    }

    suspend fun setEnabled(value: Boolean) {
        // Only turning sync on is checked; turning it off is accepted without an account.
        if (value && account?.webJournalAllowed != true) {
            throw IllegalStateException("Синхронизация недоступна для этого аккаунта")
        }
        enabled = value
        state.put("enabled", value)
        persist()
    }

    /**
     * Runs on the IO dispatcher inside a diagnostics span and returns 0 without contacting the
     * site when sync is off or nobody is logged in.
     */
    suspend fun sync(): Int = withContext(Dispatchers.IO) {
        Diagnostics.trace(LogOperation.SYNC, LogProvider.SITE) { span ->
            val currentAccount = account
            if (!enabled || currentAccount == null) {
                return@trace 0
            }
            syncSpan(span)
        }
    }

    // один проход синхронизации: возвращает число применённых записей с сайта или 0 при конфликте
    suspend fun syncLocked(): Int {
        check(enabled) { "Сначала включите синхронизацию текстов" }
        var current = requireNotNull(account) { "Войдите в аккаунт сайта" }
        val vault = this.vault
        // The account is refreshed first, so the web journal and text sync checks below use the
        // site's current flags; a null reply keeps the cached account.
        val refreshed = api.refreshAccount(current.token)
        if (refreshed != null) {
            // пока шёл запрос, аккаунт или рабочая папка могли смениться
            check(
                this.vault == vault &&
                    account?.id == current.id &&
                    refreshed.id == current.id
            ) { "Аккаунт или рабочая папка изменились" }
            // The refreshed account is saved under the vault captured before the request.
            credentials.save(vault, refreshed)
            account = refreshed
            current = refreshed
        }
        check(current.webJournalAllowed) {
            "Синхронизация недоступна для этого аккаунта. Локальные записи сохранены."
        }
        check(current.textSyncEnabled == true) {
            "Синхронизация выключена на сайте. Включите «Синхронизировать тексты» в профиле CalneRio."
        }

        // Timestamps from elapsedRealtime are monotonic, so the phase durations are not affected
        // by wall clock changes.
        val started = SystemClock.elapsedRealtime()
        repository.reportProgress("Подготовка обмена")
        // The baseline and the snapshot derived from it are read together, so the changes sent
        // below are computed against the same baseline that is merged afterwards.
        val (baseline, snapshot) = Diagnostics.trace(LogOperation.SYNC_PREPARE) {
            val baseline = baseline()
            baseline to repository.syncSnapshot(baseline)
        }

        val prepared = SystemClock.elapsedRealtime()
        repository.reportProgress("Получение данных с сайта")
        // Sends only local changes since the baseline, plus the versions the baseline knows, so
        // the site can reply with a delta instead of every record.
        val exchange = api.exchangeDelta(
            current.token,
            SyncPayload.changes(snapshot, baseline),
            SyncPayload.knownVersions(baseline),
        )
        // The new baseline is built from the old one and the reply, but it is saved only after the
        // remote records have been applied.
        val merged = SyncPayload.mergeBaseline(baseline, exchange)

        val exchanged = SystemClock.elapsedRealtime()
        // Cancellation, a folder switch or an account change during the exchange all abort here,
        // before anything is written locally.
        coroutineContext.ensureActive()
        check(repository.vaultFingerprint() == this.vault) { "Рабочая папка изменилась" }
        // a logout during the exchange is not undone by the account save below
        check(account?.id == current.id) { "Аккаунт или рабочая папка изменились" }
        // Minutes always come from the reply, while a null balance in the reply keeps the old
        // balance.
        account = current.copy(
            minutes = exchange.minutes,
            balance = exchange.balance ?: current.balance,
        )
        // Data class equality skips the credential write when neither minutes nor balance changed.
        if (current != account) {
            credentials.save(this.vault, account!!)
        }

        // On conflicts nothing is applied and the baseline is not saved. A fresh snapshot supplies
        // the local side, and only conflict keys that exist locally become SyncConflict pairs; if
        // none do, the check throws.
        if (exchange.conflicts.isNotEmpty()) {
            conflictRecords = merged
            val localRecords = SyncPayload.records(repository.syncSnapshot(baseline))
            conflicts = exchange.records
                .filter { it.key in exchange.conflicts }
                .mapNotNull { remote -> localRecords[remote.key]?.let { SyncConflict(it, remote) } }
            check(conflicts.isNotEmpty()) { "Конфликт записей. Синхронизация остановлена." }
            return 0
        }

        // применяем только те записи с сайта, которые отличаются от локальных
        val localRecords = SyncPayload.records(snapshot)
        // A remote record is applied when the key is missing locally or SyncPayload.same reports
        // different data. Example: three remote records, one identical to local, give changed.size
        // 2.
        val changed = exchange.records.filter { record ->
            localRecords[record.key]?.let { !SyncPayload.same(it, record.data) } ?: true
        }
        if (changed.isNotEmpty()) {
            repository.applyRemote(changed, true, snapshot)
        }

        repository.reportProgress("Завершение синхронизации")
        // The baseline is saved after applyRemote, so a failure while applying leaves the old
        // baseline and the next pass sends the same delta.
        saveBaseline(merged)
        val syncedAt = now()
        completedSync = syncedAt
        credentials.markSynced(this.vault, syncedAt)
        // Example: started 1000, prepared 1300, exchanged 2100 and 2250 at the end give timings
        // 300, 800 and 150 milliseconds.
        timings = SyncTimings(
            prepared - started,
            exchanged - prepared,
            SystemClock.elapsedRealtime() - exchanged,
        )
        conflicts = emptyList()
        return changed.size
    }

    /**
     * A backup is taken before anything changes. With useRemote false the local record stays, but
     * the remote record still enters the baseline, so the next pass sees the local version as a
     * change to send.
     */
    suspend fun resolve(conflict: SyncConflict, useRemote: Boolean) {
        repository.backupBeforeSync()
        // A remote meeting may point at a client that does not exist locally yet; bring that client along.
        val linked = conflict.remote.data.takeIf { useRemote && conflict.remote.kind in listOf("meeting", "special") }?.getString("clientId")
        // If that client is missing from the current snapshot, its record is taken from the merged
        // baseline of the conflicting exchange; otherwise the list is empty.
        val missingClient = linked?.takeUnless { id -> repository.state.value.snapshot.clients.any { it.id == id } }
            ?.let { id -> conflictRecords.filter { it.key == "client:$id" } }
            ?: emptyList()
        if (useRemote) repository.applyRemote(missingClient + conflict.remote, false, null)
        val accepted = missingClient + conflict.remote
        val keys = accepted.map { it.key }.toSet()
        // The old baseline entries for the accepted keys are replaced, so each key appears once in
        // the saved baseline.
        saveBaseline(baseline().filterNot { it.key in keys } + accepted)
        persist()
        conflicts = conflicts.filterNot { it.remote.key == conflict.remote.key }
    }

    val lastSync: String get() = completedSync

    /**
     * Returns the cached account when processingAccess is already set. Otherwise it refreshes
     * once, saves the result only if the folder and account ids are unchanged, and falls back to
     * the cached account when the reply is null.
     */
    private suspend fun processingAccount(): SiteAccount {
        val current = requireNotNull(account) { "Войдите в аккаунт CalneRio в настройках" }.also { candidate ->
            if (candidate.processingAccess != null) return candidate
        }
        val started = vault
        val upgraded = api.refreshAccount(current.token) ?: return current
        check(vault == started && account?.id == current.id && upgraded.id == current.id) {
            "Аккаунт или рабочая папка изменились"
        }
        credentials.save(started, upgraded)
        account = upgraded
        return upgraded
    }

    /**
     * Rereads the saved account for the current folder with no network call, keeping it only when
     * the folder has no linked id or the ids match.
     */
    fun refreshAccountFromDisk() {
        if (vault.isNotEmpty()) account = credentials.read(vault)
            ?.takeIf { state.optString("accountId").let { linked -> linked.isEmpty() || linked == it.id } }
    }

    /**
     * Unlike processingAccount, this refresh returns quietly instead of throwing when the account,
     * folder or open state changed during the request.
     */
    suspend fun refreshAccess() {
        val started = account ?: return
        val vaultPath = vault
        val upgraded = api.refreshAccount(started.token) ?: return
        if (vault != vaultPath || account?.id != started.id || upgraded.id != started.id) return
        val state = repository.state.value
        if (!state.opened || repository.vaultFingerprint() != vaultPath) return
        credentials.save(vaultPath, upgraded)
        account = upgraded
    }

    /**
     * Checks that the account's access permits the provider for text before asking the site for a
     * quote; the defaults are purpose "analysis" and provider "yandex".
     */
    suspend fun analysisQuote(bytes: Int, purpose: String = "analysis", provider: String = "yandex") =
        requireNotNull(account) { "Войдите в аккаунт CalneRio в настройках" }.let {
            if (!it.access.permits(provider, "text")) error("Эта модель анализа недоступна для аккаунта")
            api.analysisQuote(it.token, bytes, purpose, provider)
        }

    // Analysis flow: locks the transcription mutex, loads the meeting, asks the
    // site for the processing result, stores the analysis text and balance, and
    // records a failure when the same vault is still open.
    suspend fun analyze(id: String) {
        // A meeting whose observation is already complete is left alone. The status is set to
        // processing before the status query, so a crash in between leaves it processing and the
        // next run resumes the same operation id.
        transcriptionMutex.withLock {
            val current = account ?: throw IllegalArgumentException("Войдите в аккаунт CalneRio в настройках")
            val analysisVault = vault
            val before = requireNotNull(repository.loadMeeting(id).observation)
            if (before.status == TranscriptionStatus.COMPLETE) return
            repository.updateObservation(id, null) { markObservationProcessing(it) }
            try {
                val token = current.token
                val operation = before.operationId
                // The site is asked first whether this operation already has a result; a new
                // analysis request is sent only when ProcessingJobs.result returns null.
                val status = api.processingStatus(token, operation)
                // before holds the status from before markObservationProcessing, so this flag reflects the original
                // state. A new analysis is requested only when result yields null.
                val completed = ProcessingJobs.result(
                    status,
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
                // analysisVault was captured before the network calls. If the vault was switched meanwhile, the result
                // must not be written into the other vault, so both the field and the repository
                // fingerprint must still match.
                if (vault != analysisVault || repository.vaultFingerprint() != analysisVault) {
                    throw IllegalStateException("Рабочая папка изменилась")
                }
                val text = completed.getString("text").trim()
                check(text.isNotEmpty()) { "Получен пустой ответ анализа" }
                repository.updateObservation(id, text) {
                    markObservationCompleted(
                        completed,
                        before,
                        it,
                    )
                }
                // The charged balance from the reply wins, and a reply without one keeps the
                // balance held before the call.
                val nextBalance = ProcessingBalance.read(completed) ?: current.balance
                val updated = current.copy(
                    balance = nextBalance,
                )
                // The account is updated only if the same account is still logged in; the
                // observation text has been saved either way.
                if (account?.id == current.id) {
                    account = updated
                    credentials.save(analysisVault, updated)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // The failure is written only while the same folder is open, and the error is
                // rethrown so the caller still sees it.
                if (vault == analysisVault && repository.state.value.opened &&
                    repository.vaultFingerprint() == analysisVault
                ) {
                    repository.updateObservation(id, null) { markObservationFailed(error, before, it) }
                }
                throw error
            }
        }
    }

    // OCR flow for a photo, running under the transcription mutex, plus the helpers that mark
    // observations and photos after a result or failure.
    suspend fun ocr(meetingId: String, photoId: String, provider: String = "yandex") {
        // Uses processingAccount so that access flags are present. A photo with completed OCR
        // returns early; otherwise it is marked processing with a reserved operation id before any
        // request.
        transcriptionMutex.withLock {
            val currentAccount = processingAccount()
            val currentVault = vault
            val currentMeeting = repository.loadMeeting(meetingId)
            val photo = currentMeeting.photos.first { it.id == photoId }
            if (photo.ocrStatus == TranscriptionStatus.COMPLETE) return
            val operationPhoto = repository.updatePhoto(meetingId, photoId) {
                // An operation id reserved by an earlier attempt is reused, so the site can return
                // that attempt's result instead of starting a new job.
                val attemptId = it.operationId ?: newId()
                // An earlier attempt with an id but no stored provider is treated as "openai"; a
                // new attempt takes the provider argument.
                val operationProvider = it.ocrProvider ?: if (it.operationId != null) "openai" else provider
                it.copy(operationId = attemptId, ocrStatus = TranscriptionStatus.PROCESSING, ocrProvider = operationProvider)
            }
            var temporaryImage: java.io.File? = null
            // The temporary image is deleted in finally on every outcome. A failure marks the
            // photo through markPhotoFailed only while the same folder is open, and cancellation
            // is rethrown untouched.
            try {
                val operationId = requireNotNull(operationPhoto.operationId)
                val status = api.processingStatus(currentAccount.token, operationId)
                // Access is checked and the image prepared only when no earlier result exists, so
                // a recovered result needs neither.
                val result = ProcessingJobs.result(status, photo.ocrStatus != TranscriptionStatus.PROCESSING) ?: run {
                    val access = currentAccount.access
                    val selectedProvider = requireNotNull(operationPhoto.ocrProvider)
                    if (!access.permits(selectedProvider, "ocr")) error("Распознавание фото выбранным сервисом недоступно. Обновите сведения аккаунта.")
                    temporaryImage = repository.photoForProcessing(operationPhoto)
                    api.ocr(currentAccount.token, operationId, requireNotNull(temporaryImage), selectedProvider)
                }
                coroutineContext.ensureActive()
                // Drop the result if the working vault was switched while the request ran.
                if (vault != currentVault || repository.vaultFingerprint() != currentVault) error("Рабочая папка изменилась")
                repository.completePhotoOcr(meetingId, photoId, result.getString("text"))
                val charged = ProcessingBalance.read(result) ?: currentAccount.balance
                val updated = currentAccount.copy(balance = charged)
                if (account?.id == currentAccount.id) {
                    account = updated
                    credentials.save(currentVault, updated)
                }
            } catch (cancelled: CancellationException) { throw cancelled }
            catch (e: Exception) { if (vault == currentVault && repository.state.value.opened && repository.vaultFingerprint() == currentVault) repository.updatePhoto(meetingId, photoId) { markPhotoFailed(e, photo, it) }; throw e }
            finally { temporaryImage?.delete() }
        }
    }

    /**
     * Clears any earlier error when a new attempt starts.
     */
    private fun markObservationProcessing(observation: Observation): Observation = observation.copy(status = TranscriptionStatus.PROCESSING, error = "")
    /**
     * The charged credits are read from a provider-specific key of the result: the yandex key when
     * the original provider was "yandex", and "credits_charged" otherwise.
     */
    private fun markObservationCompleted(result: JSONObject, before: Observation, observation: Observation): Observation = observation.copy(status = TranscriptionStatus.COMPLETE, chargedCredits = result.optString(if (before.provider == "yandex") "yandex_charged_credits" else "credits_charged"), error = "")
    /**
     * A completed observation is never downgraded. An IOException is treated as retryable:
     * processing when the site accepted the job or the attempt was a resume, queued otherwise. Any
     * other error is failed, keeping up to 500 characters of its message.
     */
    private fun markObservationFailed(failure: Exception, before: Observation, observation: Observation): Observation {
        if (observation.status == TranscriptionStatus.COMPLETE) return observation
        val accepted = (failure as? ProcessingPendingException)?.accepted == true || before.status == TranscriptionStatus.PROCESSING
        val retry = failure is java.io.IOException
        return observation.copy(status = if (retry) if (accepted) TranscriptionStatus.PROCESSING else TranscriptionStatus.QUEUED else TranscriptionStatus.FAILED, error = if (retry) "" else failure.message.orEmpty().take(500))
    }
    /**
     * Same status rules as for observations, but no error text is kept on the photo.
     */
    private fun markPhotoFailed(failure: Exception, before: Photo, photo: Photo): Photo {
        if (photo.ocrStatus == TranscriptionStatus.COMPLETE) return photo
        val accepted = (failure as? ProcessingPendingException)?.accepted == true || before.ocrStatus == TranscriptionStatus.PROCESSING
        val retry = failure is java.io.IOException
        return photo.copy(ocrStatus = if (retry) if (accepted) TranscriptionStatus.PROCESSING else TranscriptionStatus.QUEUED else TranscriptionStatus.FAILED)
    }

    /**
     * Transcribes a reflection's audio under the shared mutex within a diagnostics span; a
     * reflection already complete only has its text cleared when keepAfterTranscription is false.
     */
    suspend fun transcribe(meetingId: String, reflectionId: String, clean: Boolean, speechProvider: String, cleanerProvider: String): Unit = Diagnostics.trace(
        LogOperation.TRANSCRIPTION, LogProvider.SITE
    ) {
        transcriptionMutex.withLock {
            var audioFile: File? = null
            val currentAccount = processingAccount()
            val accountVault = vault
            val reflection = repository.loadMeeting(meetingId).reflections.first { it.id == reflectionId }
            if (reflection.transcriptionStatus == TranscriptionStatus.COMPLETE) {
                if (!reflection.keepAfterTranscription) repository.completeTranscription(meetingId, reflectionId, "")
                return@trace
            }
            // A reflection that already has an operation id keeps its stored choices, defaulting
            // to clean true and "openai" providers; a new one takes the arguments.
            val updated = repository.updateReflection(meetingId, reflectionId) {
                val reserved = it.operationId != null
                it.copy(
                    operationId = it.operationId ?: newId(), transcriptionStatus = TranscriptionStatus.PROCESSING,
                    transcriptionClean = if (reserved) it.transcriptionClean ?: true else it.transcriptionClean ?: clean,
                    speechProvider = it.speechProvider ?: if (reserved) "openai" else speechProvider,
                    cleanerProvider = it.cleanerProvider ?: if (reserved) "openai" else cleanerProvider
                )
            }
            try {
                // Checks for a result of the reserved operation first. Access is verified and the
                // audio prepared only when a new request must be sent.
                val status = api.processingStatus(currentAccount.token, requireNotNull(updated.operationId))
                val result = ProcessingJobs.result(status, reflection.transcriptionStatus != TranscriptionStatus.PROCESSING)
                    ?: run {
                        if (!currentAccount.access.permits(requireNotNull(updated.speechProvider), "stt") ||
                            (updated.transcriptionClean == true && !currentAccount.access.permits(requireNotNull(updated.cleanerProvider), "text"))) {
                            error("Выбранная модель недоступна. Обновите сведения аккаунта.")
                        }
                        audioFile = repository.audioForPlayback(updated)
                        api.transcribe(
                            currentAccount.token, requireNotNull(updated.operationId), requireNotNull(audioFile), updated.durationMs,
                            requireNotNull(updated.transcriptionClean),
                            requireNotNull(updated.speechProvider), requireNotNull(updated.cleanerProvider)
                        )
                    }
                coroutineContext.ensureActive()
                if (vault != accountVault || repository.vaultFingerprint() != accountVault) error("Рабочая папка изменилась")
                repository.completeTranscription(meetingId, reflectionId, result.getString("text"))
                // The text is already saved, so a reply without minutes keeps the old ones.
                val minutes = result.optInt("minutes_available", currentAccount.minutes)
                // Minutes and balance are updated only if the same account is still logged in.
                if (account?.id == currentAccount.id) {
                    account = currentAccount.copy(minutes = minutes, balance = ProcessingBalance.read(result) ?: currentAccount.balance)
                    credentials.save(vault, account!!)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // Record the failure only while the same vault is still open.
                if (vault == accountVault && repository.state.value.opened && repository.vaultFingerprint() == accountVault) {
                    // Same status rules as markObservationFailed: a completed reflection is kept,
                    // an IOException gives processing or queued, and anything else gives failed.
                    repository.updateReflection(meetingId, reflectionId) {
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
                // The audio file from audioForPlayback is deleted after the attempt, on success or
                // failure.
                audioFile?.delete()
            }
        }
    }
}
