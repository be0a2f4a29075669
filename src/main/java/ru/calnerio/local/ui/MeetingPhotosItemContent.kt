package ru.calnerio.local.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.Photo

/**
 * Content of one item of the meeting photo grid: a thumbnail that becomes the selected photo on click.
 *
 * @param items photos shown in the grid.
 * @param vm view model used to load photos.
 * @param selected the currently selected photo.
 */
internal class MeetingPhotosItemContent(
    private val items: List<Photo>,
    private val vm: MemoViewModel,
    private val selected: MutableState<Photo>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val p = items[index]
        // Each thumbnail is a fixed 100 dp square; a tap replaces the selected photo with this
        // one.
        PhotoImage(p, vm, Modifier.size(100.dp).clickable { selected.value = p })
    }
}
