/*
 * Renders the meeting at one list position as a text button whose click action and label are both
 * built from that meeting.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.calnerio.local.domain.Meeting

@Composable
fun ObservationPlacementItem(
    scope: LazyItemScope,
    index: Int,
    items: List<Meeting>,
    select: (String) -> Unit,
    open: MutableState<Boolean>
) {
    // index must lie within items, or this lookup throws.
    val meeting = items[index]
    // Only select and meeting are keys, so a different open state alone reuses the existing
    // action.
    val onClick = remember(select, meeting) { ObservationPlacementSelectAction(select, meeting, open) }
    TextButton(onClick = onClick, content = { ObservationPlacementAfterLabel(meeting)(this) })
}
