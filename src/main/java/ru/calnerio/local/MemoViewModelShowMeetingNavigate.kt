package ru.calnerio.local

import ru.calnerio.local.domain.Meeting

internal suspend fun showMeetingNavigate(
    model: MemoViewModel,
    meeting: Meeting,
    generation: Long,
    target: Triple<Int, String?, String>
) {
    // Both loads finish before navigation, so the target opens with data loaded.
    model.repository.loadClient(meeting.clientId)
    model.repository.loadMeeting(meeting.id)
    // Navigate only if no newer navigation was started while loading
    if (model.navigationGeneration == generation) model.navigate(target)
}
