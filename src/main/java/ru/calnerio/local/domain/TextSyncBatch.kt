/*
 * Batch sent to TextSyncGateway.exchange; its cursor may be null, unlike TextSyncResult's.
 */
package ru.calnerio.local.domain

data class TextSyncBatch(
    val clients: List<Client>,
    val meetings: List<SyncMeeting>,
    val cursor: String?
)
