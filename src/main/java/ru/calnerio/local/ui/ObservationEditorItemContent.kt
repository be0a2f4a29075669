/*
 * Renders one row of the lazy meeting list: a checkbox bound to the shared selection set and a
 * label built by ObservationSelection.sourceLabel. Ticking or unticking the box sets the shared
 * mode state to 2, then replaces the selection with a new set that has the meeting's id added or
 * removed.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth

import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.ObservationSelection

internal class ObservationEditorItemContent(
    private val items: List<Meeting>,
    private val selected: MutableState<Set<String>>,
    private val mode: MutableIntState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
      with(scope) {
        // index must lie within items, or the list lookup throws.
        val meeting = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selection is matched by id, so meetings that share an id also share one checked
            // state.
            val isSelected = meeting.id in selected.value
            // A new set is assigned instead of mutating the old one, so the state sees a changed
            // value and recomposes.
            Checkbox(
                checked = isSelected,
                onCheckedChange = { checked ->
                    mode.intValue = 2
                    selected.value = if (checked) selected.value + meeting.id else selected.value - meeting.id
                }
            )
            Text(ObservationSelection.sourceLabel(meeting), style = MaterialTheme.typography.bodyMedium)
        }
      }
    }
}
