/*
 * Keeps a signature-verified subscription proof and a clock anchor for one site account, stores
 * them in a local cache, and exposes a derived view as a StateFlow. Each public suspend method
 * switches to the IO dispatcher, takes one mutex and calls loadLocked, which reads the cache only
 * once per instance. Proofs from login, refresh or adoption of an existing account all go through
 * accept, which verifies them, rejects older ones, writes the cache and then replaces the
 * in-memory fields. After each change, publish rebuilds the view from those fields, while
 * hasActivePass reads them without the lock.
 */
package ru.calnerio.local.network

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import ru.calnerio.local.domain.SubscriptionClockAnchor
import ru.calnerio.local.domain.SubscriptionClockSample
import ru.calnerio.local.domain.SubscriptionProof
import ru.calnerio.local.domain.SubscriptionVerifier
import ru.calnerio.local.domain.VerifiedSubscription
import ru.calnerio.local.storage.SubscriptionCache

class SubscriptionAccess(
    private val cache: SubscriptionCache,
    private val api: SiteGateway,
    private val sample: () -> SubscriptionClockSample,
    private val verifier: SubscriptionVerifier = SubscriptionVerifier(),
) {
    /**
     * Serializes every state change made by the suspend methods, so loaded, autoAdopt, account and
     * lastAttempt are only read and written while it is held.
     */
    private val mutex = Mutex()
    private val current = MutableStateFlow(SubscriptionView())
    val state: StateFlow<SubscriptionView> = current.asStateFlow()

    private var loaded = false
    /**
     * Set to false by disconnect or by a disconnected marker in the cache, and set back to true
     * only by accept; while false, adoptExisting does nothing and refresh runs only when forced.
     */
    private var autoAdopt = true
    private var account: SiteAccount? = null
    /**
     * Volatile because hasActivePass reads proof and anchor outside the mutex.
     */
    @Volatile private var proof: VerifiedSubscription? = null
    @Volatile private var anchor: SubscriptionClockAnchor? = null
    /**
     * Elapsed-clock value of the last refresh attempt or accepted proof, used to throttle unforced
     * refreshes.
     */
    private var lastAttempt: Long? = null

    /**
     * Returns false when either value is missing or when the anchor was not built for this proof's
     * issue time; otherwise it asks the proof for its status at the time the anchor derives from a
     * fresh sample.
     */
    fun hasActivePass(): Boolean {
        val verified = proof ?: return false
        val clock = anchor ?: return false
        if (clock.server != verified.issuedAt.toEpochMilli()) return false
        return verified.status(clock.evaluate(sample()).at) == "active"
    }

    /**
     * When no anchor is present, status is judged at the proof's own issue time; without a proof
     * it is "unknown".
     */
    private fun publish(message: String = "", refreshing: Boolean = false) {
        val verified = proof
        val clock = anchor
        val now = clock?.evaluate(sample())
        current.value = SubscriptionView(
            email = account?.email,
            status = verified?.status(now?.at ?: verified.issuedAt) ?: "unknown",
            validUntil = verified?.validUntil,
            checkedAt = verified?.issuedAt,
            clockUncertain = now?.clockUncertain ?: false,
            message = message,
            refreshing = refreshing,
            ownLogin = account?.token?.isNotEmpty() == true,
        )
    }

    /**
     * Builds the version 1 cache record; the token is an empty string for accounts stored without
     * their own login.
     */
    private fun saved(
        account: SiteAccount,
        subscription: VerifiedSubscription,
        clock: SubscriptionClockAnchor,
    ) = org.json.JSONObject()
        .put(VERSION, 1)
        .put(ACCOUNT_ID, account.id)
        .put(EMAIL, account.email)
        .put(TOKEN, account.token)
        .put(PROOF, subscription.proof.json())
        .put(CLOCK, clock.json())

    /**
     * Sets loaded before reading, so a failed read is not retried; any exception, including a
     * wrong version or a mismatched anchor, ends in the unavailable message.
     */
    private fun loadLocked() {
        if (loaded) return
        loaded = true
        try {
            val value = cache.read() ?: return
            require(value.getInt(VERSION) == 1)
            if (value.optBoolean(DISCONNECTED)) {
                autoAdopt = false
                return
            }
            val loadedAccount = SiteAccount(
                value.getString(TOKEN),
                value.getString(ACCOUNT_ID),
                value.getString(EMAIL),
                0,
            )
            val loadedProof = verifier.verify(
                SubscriptionProof.read(value.getJSONObject(PROOF)),
                loadedAccount.id,
            )
            val loadedClock = SubscriptionClockAnchor.read(value.getJSONObject(CLOCK))
            // Same pairing rule that hasActivePass checks: the anchor's server time must equal the
            // proof's issue time in milliseconds.
            require(loadedClock.server == loadedProof.issuedAt.toEpochMilli())
            account = loadedAccount
            proof = loadedProof
            anchor = loadedClock
            val evaluated = loadedClock.evaluate(sample())
            // Raises highWater to the current evaluated time; with highWater 1000 and an evaluated
            // time of 1500 the record is rewritten with 1500, and with an evaluated time of 900
            // nothing changes and nothing is written.
            val withSession = loadedClock.copy(highWater = maxOf(loadedClock.highWater, evaluated.at.toEpochMilli()))
            if (withSession != loadedClock) {
                cache.write(saved(loadedAccount, loadedProof, withSession))
                anchor = withSession
            }
            publish()
        } catch (_: Exception) {
            publish(UNAVAILABLE_MESSAGE, false)
        }
    }

    /**
     * Both methods do the same work: after the first cache read, they only republish, which
     * re-evaluates the status against the clock and keeps the current message.
     */
    suspend fun load(): Unit = withContext(Dispatchers.IO) { mutex.withLock { loadLocked(); publish(message = current.value.message) } }
    suspend fun tick(): Unit = withContext(Dispatchers.IO) { mutex.withLock { loadLocked(); publish(message = current.value.message) } }

    /**
     * Throws if the account carries no license text or if the proof fails verification against the
     * account id.
     */
    private fun accept(
        incoming: SiteAccount,
        sharedToken: Boolean,
        receivedElapsed: Long? = null,
    ) {
        val licenseText = incoming.subscriptionLicense
            ?: throw IllegalArgumentException("На сервере пока нет подписанного подтверждения абонемента. Записи доступны.")
        val verifiedLicense = verifier.verify(
            SubscriptionProof.read(org.json.JSONObject(licenseText)),
            incoming.id,
        )
        // Applies only to the same account: a previous revision of 5 with an incoming revision of
        // 4, or an earlier issue time, throws.
        proof?.let { previous ->
            if (previous.accountId == verifiedLicense.accountId &&
                (
                    verifiedLicense.revision < previous.revision ||
                    verifiedLicense.issuedAt < previous.issuedAt
                )
            ) {
                throw IllegalArgumentException("Получено устаревшее подтверждение. Повторите позже.")
            }
        }
        // Keeps the token only when it is shared, so adopted or folder accounts are stored without
        // a usable session.
        val storedAccount = incoming.copy(token = if (sharedToken) incoming.token else "")
        val rawSample = sample()
        // Uses the elapsed time at which the proof was received, when given, so the anchor matches
        // the issue time to that moment rather than to now.
        val confirmedSample = receivedElapsed?.let { rawSample.copy(elapsed = it) } ?: rawSample
        val clock = SubscriptionClockAnchor.confirmed(
            issued = verifiedLicense.issuedAt,
            sample = confirmedSample,
        )
        // The cache is written before the fields are assigned, so if the write throws, the
        // in-memory state stays as it was.
        cache.write(saved(storedAccount, verifiedLicense, clock))
        account = storedAccount
        proof = verifiedLicense
        anchor = clock
        autoAdopt = true
        lastAttempt = sample().elapsed
        publish()
    }

    /**
     * Returns silently when adoption is off, when there is no license, when the stored account is
     * a different one, or when receivedElapsed is missing, negative or later than the current
     * elapsed value.
     */
    suspend fun adoptExisting(adopted: SiteAccount): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            loadLocked()
            val legacyLicense = adopted.subscriptionLicense
            val receivedElapsed = adopted.subscriptionReceivedElapsed
            if (
                !autoAdopt ||
                legacyLicense == null ||
                (account != null && account?.id != adopted.id) ||
                receivedElapsed == null ||
                receivedElapsed < 0 ||
                receivedElapsed > sample().elapsed
            ) return@withLock
            // Verifies here first, so a bad proof publishes a message instead of throwing to the
            // caller.
            val authenticated = runCatching {
                verifier.verify(
                    SubscriptionProof.read(org.json.JSONObject(legacyLicense)),
                    adopted.id,
                )
            }
            if (authenticated.isFailure) {
                publish(VERIFY_FAILED_MESSAGE, false)
                return@withLock
            }
            val incomingProof = authenticated.getOrThrow()
            // Example: a stored proof with issue time T and revision 3 keeps its place against an
            // incoming proof with T and revision 3, but is replaced by one with T and revision 4.
            val current = proof
            // Only a strictly newer proof replaces the stored one
            if (
                current != null &&
                (
                    current.issuedAt > incomingProof.issuedAt ||
                    (
                        current.issuedAt == incomingProof.issuedAt &&
                        current.revision >= incomingProof.revision
                    )
                )
            ) return@withLock
            // Keeps the stored account's token and sharing state; a failure inside accept, such as
            // a cache write error, is reported through the message only.
            runCatching {
                accept(
                    adopted.copy(token = account?.token ?: ""),
                    sharedToken = account?.token?.isNotEmpty() == true,
                    receivedElapsed = receivedElapsed,
                )
            }.onFailure {
                publish(VERIFY_FAILED_MESSAGE, false)
            }
        }
    }

    /**
     * On success, the earlier stored session is logged out if its token differs; on cancellation
     * or failure, the newly opened session is logged out, the view is republished and the
     * exception is rethrown.
     */
    suspend fun login(email: String, password: String): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            loadLocked()
            publish(refreshing = true)
            var pending: SiteAccount? = null
            try {
                pending = api.login(email, password)
                val outgoing = account
                accept(pending, sharedToken = true)
                val sharedToken = outgoing?.token
                if (!sharedToken.isNullOrEmpty() && sharedToken != pending.token) {
                    runCatching { api.logout(sharedToken) }
                }
            } catch (cancelled: CancellationException) {
                pending?.let { runCatching { api.logout(it.token) } }
                publish()
                throw cancelled
            } catch (expected: Exception) {
                pending?.let { runCatching { api.logout(it.token) } }
                publish("Не удалось обновить абонемент. Сохранённое подтверждение не изменено.", false)
                throw expected
            }
        }
    }

    suspend fun refresh(folder: SiteAccount? = null, force: Boolean = false): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            loadLocked()
            if (!force && !autoAdopt) return@withLock
            // A stored account with its own token takes priority; otherwise the folder account is
            // used only if it matches the stored id and, when not forced, carries a license.
            val owned = account?.takeIf { it.token.isNotEmpty() }
            var target = owned
            if (target == null) {
                target = folder
                if (target != null && account != null && target.id != account?.id) target = null
                if (!force && target?.subscriptionLicense == null) target = null
            }
            if (target == null) {
                if (force) publish("Для обновления войдите в аккаунт абонемента.", false)
                return@withLock
            }
            val now = sample().elapsed
            val last = lastAttempt
            // Example: with the last attempt at 0 and now at 600000 (10 minutes), the refresh is
            // skipped; if now is below last, the refresh goes ahead.
            if (!force && last != null && now >= last && now - last < REFRESH_INTERVAL_MS) return@withLock
            lastAttempt = now
            publish(refreshing = true)
            try {
                val confirmed = api.refreshAccount(target.token)
                    ?: throw IllegalArgumentException("Обновление пока недоступно")
                require(confirmed.id == target.id) { "Сервер вернул другой аккаунт" }
                // The token is stored only when the refresh used the account's own login, never
                // the folder's token.
                accept(confirmed, sharedToken = owned != null)
            } catch (cancelled: CancellationException) {
                publish()
                throw cancelled
            } catch (expected: Exception) {
                // Errors are not rethrown; a 401 selects the expired-login text, and the saved
                // proof is left as it was.
                publish(
                    if (expected is SiteException && expected.status == 401) {
                        "Вход истёк. Подтвердите аккаунт, чтобы узнать о продлении. Сохранённый срок доступен без сети."
                    } else {
                        "Нет подтверждения обновления. Используется сохранённый срок; повторите при наличии сети."
                    },
                    false,
                )
            }
        }
    }

    /**
     * Writes the disconnected marker before clearing the fields, then logs out the old token on a
     * best-effort basis, after the cleared view has been published.
     */
    suspend fun disconnect(): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            loadLocked()
            val outgoing = account
            cache.write(org.json.JSONObject().put(VERSION, 1).put(DISCONNECTED, true))
            account = null
            proof = null
            anchor = null
            lastAttempt = null
            autoAdopt = false
            publish()
            outgoing?.token?.takeIf { it.isNotEmpty() }?.let {
                runCatching { api.logout(it) }
            }
        }
    }

    companion object {
        private const val VERSION = "version"
        private const val ACCOUNT_ID = "accountId"
        private const val EMAIL = "email"
        private const val TOKEN = "token"
        private const val PROOF = "proof"
        private const val CLOCK = "clock"
        private const val DISCONNECTED = "disconnected"
        /**
         * 15 minutes, that is 900000 ms of elapsed time between unforced refreshes.
         */
        private const val REFRESH_INTERVAL_MS = 15 * 60_000L
        private const val UNAVAILABLE_MESSAGE =
            "Сохранённое подтверждение недоступно. Подключитесь к сети и обновите абонемент. Записи доступны."
        private const val VERIFY_FAILED_MESSAGE =
            "Не удалось проверить новое подтверждение. Сохранённый срок не изменён."
    }
}
