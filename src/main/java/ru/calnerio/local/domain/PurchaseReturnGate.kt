package ru.calnerio.local.domain

/**
 * Tracks an awaited purchase return: request arms it, and consume disarms it once, recording the
 * attempt time for the cooldown.
 */
class PurchaseReturnGate(pending: Boolean = false) {
    var pending = pending
        private set
    private var lastAttempt: Long? = null

    fun request() {
        pending = true
    }

    fun consume(eligible: Boolean, elapsed: Long, force: Boolean = false): Boolean {
        val attempt = lastAttempt
        if (!pending || !eligible || elapsed < 0 ||
            (!force && attempt != null && elapsed >= attempt && elapsed - attempt < COOLDOWN)) return false
        pending = false
        lastAttempt = elapsed
        return true
    }

    companion object {
        const val PAGE = "https://shop.example/purchase.php"
        const val RETURN = "calnerio://purchases"
        private const val COOLDOWN = 30_000L
        fun acceptsReturn(uri: String?) = uri == RETURN
    }
}
