/*
 * A no-argument action that passes the whole bound meeting, not just its id, to the view model.
 */
package ru.calnerio.local.ui

import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.Meeting

internal class OpenMeetingAction(
    private val vm: MemoViewModel,
    private val meeting: Meeting,
) : () -> Unit {
    override fun invoke() {
        vm.showMeeting(meeting)
    }
}
