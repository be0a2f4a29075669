/*
 * Tracks whether the usage notice was seen, the installation id, and when a report was last
 * attempted and accepted, writing every change through the cache. Callers first mark the notice
 * with noticeShown, then ask report for a payload, which is null unless due; after the server
 * accepts it, accepted records the send time. All state lives in one JSON object guarded by the
 * instance lock.
 */
package ru.calnerio.local.analytics

import java.util.UUID
import org.json.JSONObject

class UsageStats(private val cache: UsageCache, private val clock: () -> Long = System::currentTimeMillis) {
    companion object { const val DAY = 24L * 60 * 60 * 1000 }
    // Data in another format is replaced, keeping only a valid random (v4) installation id
    private var saved: JSONObject = cache.read().let {
        if (it.optInt("format") == 2) it else {
            val old = it.optString("id")
            val validId = try { UUID.fromString(old).version() == 4 } catch (_: Throwable) { false }
            JSONObject().put("format", 2).also { fresh ->
                if (validId) fresh.put("id", old)
                cache.write(fresh)
            }
        }
    }
    val noticeSeen: Boolean get() = synchronized(this) { saved.optInt("notice") == 2 }
    val lastSent: Long get() = synchronized(this) { saved.optLong("sent", 0L) }

    @Synchronized
    fun noticeShown() {
        if (noticeSeen) return
        // The installation id is created here, so a fresh record has no id until the notice is
        // seen.
        saved.put("notice", 2).also { if (!it.has("id")) it.put("id", UUID.randomUUID().toString()) }
        cache.write(saved)
    }

    @Synchronized
    fun due(accountConnected: Boolean? = null): Boolean {
        if (!noticeSeen) return false
        val accountChanged = accountConnected != null && saved.has("attempt_account") &&
                saved.getBoolean("attempt_account") != accountConnected
        // Example: sent and attempted at T with the account off; a call at T+2 minutes with it on
        // sees a change, skips the day-since-sent rule and needs only 60 seconds since the
        // attempt.
        val retryCooldown = if (accountChanged) 60L * 1000 else DAY
        return (!saved.has("sent") || accountChanged || clock() - saved.getLong("sent") >= DAY) &&
                (!saved.has("attempt") || clock() - saved.getLong("attempt") >= retryCooldown)
    }

    fun report(version: String, code: Int, accountConnected: Boolean): JSONObject? = synchronized(this) {
        if (!due(accountConnected)) return null
        JSONObject().put("schema", 2).put("installation", saved.getString("id"))
            .put("version", version).put("code", code).put("account_connected", accountConnected)
            .also { saved.put("attempt", clock()).put("attempt_account", accountConnected); cache.write(saved) }
    }

    @Synchronized
    fun accepted(report: JSONObject) {
        if (noticeSeen && report.optString("installation") == saved.optString("id")) {
            saved.put("sent", clock()); cache.write(saved)
        }
    }
}
