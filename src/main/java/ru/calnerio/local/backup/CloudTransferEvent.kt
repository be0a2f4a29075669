package ru.calnerio.local.backup

/**
 * Ordinals follow declaration order (VERIFY 0, RETRY 1, RECOVERED 2), so reordering changes them.
 */
enum class CloudTransferEvent {
    VERIFY,
    RETRY,
    RECOVERED
}
