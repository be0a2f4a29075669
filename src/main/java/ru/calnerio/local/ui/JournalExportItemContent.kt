/*
 * Renders one row of the journal export list. The row holds a checkbox, which is ticked when the
 * meeting's id is in the shared selection, and then the meeting's source label. The caller owns
 * the selection, a MutableState of id strings that every row reads and writes. Toggling the
 * checkbox replaces that state with a new set instead of changing the old one.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.ObservationSelection

/** Тело элемента списка экспорта. */
internal class JournalExportItemContent(
    private val items: List<Meeting>,
    private val vm: MemoViewModel,
    private val selected: MutableState<Set<String>>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val meeting = items[index]
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val checked = selectedIds(selected).contains(meeting.id)
            // The same label goes into the checkbox's semantics, so a screen reader announces
            // which meeting the box exports.
            val rowDesc = "Экспорт: ${ObservationSelection.sourceLabel(meeting)}"
            // The handler rereads the selection at click time rather than trusting the captured
            // checked flag. Adding an id already present, or removing one that is absent, leaves
            // the set as it was. The box is disabled while vm.busy is true.
            Checkbox(
                checked = checked,
                onCheckedChange = { isChecked ->
                    val current = selectedIds(selected)
                    setSelectedIds(selected, if (isChecked) current + meeting.id else current - meeting.id)
                },
                enabled = !vm.busy,
                modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = rowDesc },
            )
            Text(
                ObservationSelection.sourceLabel(meeting),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
