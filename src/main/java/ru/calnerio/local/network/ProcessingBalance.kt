/*
 * Turns a server JSON reply into a ProcessingBalance, or returns null when the reply has no
 * "balance_unit". The only unit accepted is "credits". Amounts stay as decimal strings that must
 * match digit patterns, and the time estimates are optional non-negative integers. Any failed
 * check throws IllegalStateException.
 */
package ru.calnerio.local.network

import org.json.JSONObject

data class ProcessingBalance(
    val unit: String,
    val credits: String,
    val configured: Boolean,
    val reserved: String = "0",
    val yandexCredits: String = "0",
    val yandexReserved: String = "0",
    val estimateMinutes: Int? = null,
    val yandexEstimateMinutes: Int? = null
) {
    companion object {
        fun read(j: JSONObject): ProcessingBalance? {
            if (!j.has("balance_unit")) return null
            check(j.getString("balance_unit") == "credits") { "Неизвестная единица баланса" }
            val credits = j.getString("balance_credits")
            // Allows 1 to 16 integer digits and up to 8 fraction digits, so "12.5" passes while
            // "-1", ".5" and "1e3" fail.
            check(credits.matches(Regex("[0-9]{1,16}(\\.[0-9]{1,8})?"))) { "Некорректный баланс кредитов" }
            val reserved = j.optString("balance_reserved_credits", "0")
            check(reserved.matches(Regex("[0-9]{1,16}(\\.[0-9]{1,8})?"))) { "Некорректный резерв кредитов" }
            // Older servers report the Yandex balance in roubles instead of credits
            val yandexCredits = j.optString("yandex_balance_credits", j.optString("yandex_balance_rub", "0"))
            val yandexReserved = j.optString("yandex_reserved_credits", j.optString("yandex_reserved_rub", "0"))
            // The Yandex amounts allow up to 10 fraction digits, not 8. If none of the keys are
            // present, both default to "0".
            check(listOf(yandexCredits, yandexReserved).all { it.matches(Regex("[0-9]{1,16}(\\.[0-9]{1,10})?")) }) { "Некорректный баланс обработки" }
            var estimate: Int? = null
            if (j.has("estimate_minutes")) {
                estimate = j.getInt("estimate_minutes")
                // A negative estimate fails here. A missing key leaves the estimate null.
                check(estimate >= 0)
            }
            var yandexEstimate: Int? = null
            if (j.has("yandex_estimate_minutes")) {
                yandexEstimate = j.getInt("yandex_estimate_minutes")
                check(yandexEstimate >= 0)
            }
            return ProcessingBalance("credits", credits, j.getBoolean("processing_configured"), reserved, yandexCredits, yandexReserved, estimate, yandexEstimate)
        }
    }
}
