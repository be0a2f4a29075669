package ru.calnerio.local.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.Photo

/**
 * Content of one item of the client photo list: the photo, which becomes the selected one on click,
 * and a button that closes the list and opens the photo's meeting.
 *
 * @param items meeting and photo pairs shown in the list.
 * @param vm view model used to load photos and open meetings.
 * @param close closes the client photo list.
 * @param selected the currently selected meeting and photo.
 */
internal class ClientPhotosItemContent(
    private val items: List<Pair<Meeting, Photo>>,
    private val vm: MemoViewModel,
    private val close: () -> Unit,
    private val selected: MutableState<Pair<Meeting, Photo>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val (m, p) = items[index]
        Column {
            // The photo fills the row width at a fixed 210 dp height; a tap stores this meeting
            // and photo pair as the selection.
            PhotoImage(
                p,
                vm,
                Modifier.fillMaxWidth().height(210.dp).clickable { selected.value = m to p }
            )
            // A tap on the photo only changes the selection; this button is the one way from a row
            // to its meeting.
            TextButton(onClick = {
                close()
                vm.showMeeting(m)
            }) {
                // For date d and number 5 the label reads "d · Встреча 5 →"; number 0 gets the
                // fixed label instead of a number.
                Text(m.date + " · " + (if (m.number == 0) "Без номера" else "Встреча " + m.number) + " →")
            }
        }
    }
}
