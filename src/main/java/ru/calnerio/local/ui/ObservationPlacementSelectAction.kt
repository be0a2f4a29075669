/*
 * Click handler that first passes the meeting's id to select, then sets the open state to false
 * through setPlacementOpen.
 */
package ru.calnerio.local.ui

import androidx.compose.runtime.MutableState
import ru.calnerio.local.domain.Meeting

internal class ObservationPlacementSelectAction(
    private val select: (String) -> Unit,
    private val meeting: Meeting,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        select(meeting.id)
        setPlacementOpen(open, false)
    }
}
