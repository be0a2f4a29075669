/*
 * Takes a completion callback and passes it, wrapped in a new lambda, to the view model's
 * withMeeting together with the bound meeting's id.
 */
package ru.calnerio.local.ui

import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.Meeting

internal class WithMeetingAction(
    private val vm: MemoViewModel,
    private val meeting: Meeting,
) : (() -> Unit) -> Unit {
    override fun invoke(done: () -> Unit) {
        vm.withMeeting(meeting.id) { done() }
    }
}
