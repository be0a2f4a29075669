/*
 * Converts a Meeting to a SyncMeeting by passing nine fields positionally, so their order must
 * match SyncMeeting's constructor.
 */
package ru.calnerio.local.domain

fun Meeting.toSyncMeeting()=SyncMeeting(id,clientId,number,date,title,markdown,revision,modifiedAt,deleted)
