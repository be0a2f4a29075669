/*
 * Carries one meeting's text, numbering and revision data for text sync, plus a deleted flag.
 */
package ru.calnerio.local.domain

data class SyncMeeting(
    val id: String,
    val clientId: String,
    val number: Int,
    val date: String,
    val title: String,
    val markdown: String,
    val revision: Int,
    val modifiedAt: String,
    val deleted: Boolean
)
