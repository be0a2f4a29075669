/*
 * Draws the play control's glyph in Teal at 20sp. It shows a stop square while the view model's
 * playingId equals this reflection's id, and a play triangle otherwise.
 */
package ru.calnerio.local.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.Reflection

internal class MeetingPagePlayIcon(
    private val vm: MemoViewModel,
    private val reflection: Reflection,
) {
    @Composable
    operator fun invoke() {
        Text(
            if (vm.playingId == reflection.id) "■" else "▶",
            color = Teal,
            fontSize = 20.sp,
        )
    }
}
