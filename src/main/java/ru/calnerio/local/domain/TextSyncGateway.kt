/*
 * Sends a TextSyncBatch and suspends until the matching TextSyncResult returns.
 */
package ru.calnerio.local.domain

interface TextSyncGateway {
    suspend fun exchange(batch: TextSyncBatch): TextSyncResult
}
