package ru.calnerio.local.network

/**
 * The site account a working folder is signed in with: its token, the minutes and credits left,
 * what processing and sync it may use, and the subscription licence that came with it together
 * with the elapsedRealtime at which it arrived.
 */
data class SiteAccount(
    val token: String,
    val id: String,
    val email: String,
    val minutes: Int,
    val balance: ProcessingBalance? = null,
    val subscriptionLicense: String? = null,
    val subscriptionReceivedElapsed: Long? = null,
    val processingAccess: ProcessingAccess? = null,
    val textSyncEnabled: Boolean? = null,
    val webJournalAllowed: Boolean = false,
    val purchaseInfo: PurchaseInfo? = null,
) {
    /** An account whose site names no models gets the Yandex ones, as the settings show. */
    val access: ProcessingAccess get() = processingAccess ?: ProcessingAccess.yandex

    fun displayBalance(): String? =
        balance?.let { "Кредиты OpenAI: ${it.credits}, Яндекса: ${it.yandexCredits}" }
}
