/*
 * Binds one meeting to an edit callback, giving a no-argument action.
 */
package ru.calnerio.local.ui

import ru.calnerio.local.domain.Meeting

internal class EditMeetingAction(
    private val edit: (Meeting) -> Unit,
    private val meeting: Meeting,
) : () -> Unit {
    override fun invoke() {
        edit(meeting)
    }
}
