/*
 * Reply from TextSyncGateway.exchange, whose cursor is non-null, unlike the batch's.
 */
package ru.calnerio.local.domain

data class TextSyncResult(
    val clients: List<Client>,
    val meetings: List<SyncMeeting>,
    val cursor: String
)
