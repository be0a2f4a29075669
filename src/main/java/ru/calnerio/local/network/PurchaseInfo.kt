/*
 * Reads the optional "purchaseInfo" object into prices and availability, returning null when the
 * object is absent.
 */
package ru.calnerio.local.network

import org.json.JSONObject

data class PurchaseInfo(
    val available: Boolean,
    val annualRub: Int,
    val creditRub: Int
) {
    companion object {
        fun read(j: JSONObject): PurchaseInfo? {
            val p = j.optJSONObject("purchaseInfo") ?: return null
            val annual = p.getInt("annualRub")
            val credit = p.getInt("creditRub")
            // Each price must be 1..1,000,000, otherwise IllegalArgumentException is thrown.
            require(annual in 1..1_000_000 && credit in 1..1_000_000) { "Некорректная стоимость покупки" }
            return PurchaseInfo(p.getBoolean("available"), annual, credit)
        }
    }
}
