/*
 * Loads the meeting by id and hands it to the callback.
 */
package ru.calnerio.local

import ru.calnerio.local.domain.Meeting

internal suspend inline fun withMeeting(
    model: MemoViewModel,
    id: String,
    ready: (Meeting) -> Unit
) {
    ready(model.repository.loadMeeting(id))
}
