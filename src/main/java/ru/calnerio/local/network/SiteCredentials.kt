package ru.calnerio.local.network

import android.content.Context
import android.provider.Settings
import org.json.JSONObject

/**
 * The site account and token of each working folder (by its fingerprint), the time of its last
 * sync, and the support chat cache of each scope, in the app's private preferences.
 */
class SiteCredentials(context: Context) {
    private val resolver = context.applicationContext.contentResolver
    private val prefs = context.getSharedPreferences("memo_site_secure", Context.MODE_PRIVATE)

    fun read(vault: String): SiteAccount? {
        val j = prefs.getString("account:$vault", null)?.let(::JSONObject) ?: return null
        // A receipt time counts only in the boot it was taken in.
        val sameBoot = j.optInt("boot", -1).let { it != -1 && it == boot() }
        return SiteAccount(
            token = j.getString("token"),
            id = j.getString("id"),
            email = j.getString("email"),
            minutes = j.getInt("minutes"),
            balance = j.optJSONObject("balance")?.let(ProcessingBalance::read),
            subscriptionLicense = j.optString("subscriptionLicense").ifEmpty { null },
            subscriptionReceivedElapsed = if (sameBoot && j.has("received")) j.getLong("received") else null,
            processingAccess = ProcessingAccess.read(j),
            textSyncEnabled = if (j.has("textSyncEnabled")) j.getBoolean("textSyncEnabled") else null,
            webJournalAllowed = j.optBoolean("webJournalAllowed"),
            purchaseInfo = PurchaseInfo.read(j),
        )
    }

    fun save(vault: String, account: SiteAccount) {
        val j = JSONObject().put("token", account.token).put("id", account.id).put("email", account.email)
            .put("minutes", account.minutes).put("webJournalAllowed", account.webJournalAllowed)
            .put("textSyncEnabled", account.textSyncEnabled).put("subscriptionLicense", account.subscriptionLicense)
            .put("received", account.subscriptionReceivedElapsed).put("boot", boot())
        account.processingAccess?.let { j.put("processingModels", it.json()) }
        account.purchaseInfo?.let {
            j.put("purchaseInfo", JSONObject().put("available", it.available).put("annualRub", it.annualRub).put("creditRub", it.creditRub))
        }
        // Stored under the keys ProcessingBalance.read parses.
        account.balance?.let {
            j.put("balance", JSONObject().put("balance_unit", it.unit).put("balance_credits", it.credits)
                .put("processing_configured", it.configured).put("balance_reserved_credits", it.reserved)
                .put("yandex_balance_credits", it.yandexCredits).put("yandex_reserved_credits", it.yandexReserved)
                .put("estimate_minutes", it.estimateMinutes).put("yandex_estimate_minutes", it.yandexEstimateMinutes))
        }
        check(prefs.edit().putString("account:$vault", j.toString()).commit())
    }

    fun forget(vault: String) {
        check(prefs.edit().remove("account:$vault").commit())
    }

    fun lastSync(vault: String): String = prefs.getString("lastSync:$vault", "").orEmpty()

    fun markSynced(vault: String, time: String) {
        check(prefs.edit().putString("lastSync:$vault", time).commit())
    }

    fun readSupport(scope: String): JSONObject? = prefs.getString("support:$scope", null)?.let(::JSONObject)

    fun saveSupport(scope: String, data: JSONObject) {
        check(prefs.edit().putString("support:$scope", data.toString()).commit())
    }

    private fun boot(): Int = Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, -1)
}
