/*
 * Renders one audio reflection inside a caller's Column: a row with a play button, the title and
 * duration, and an overflow menu, then a transcription status line. The view model feeds the play
 * action, the play icon and the status text. One MutableState<Boolean> is shared by the overflow
 * button, the menu's expanded check and its dismiss handler.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.audio.formatDuration
import ru.calnerio.local.domain.Reflection

/**
 * The content of a Column for one audio reflection; invoke receives the Column's scope as an
 * argument.
 */
internal class AudioReflectionContent(
    private val reflection: Reflection,
    private val vm: MemoViewModel,
    private val canEdit: Boolean,
    private val audioActions: MutableState<Boolean>,
    private val transcribe: (Reflection) -> Unit,
    private val shareAudio: (Reflection) -> Unit,
    private val renameAudio: (Reflection) -> Unit,
    private val deleteAudio: (Reflection) -> Unit,
) {
    // Audio row: play button, title and duration, actions menu; transcription status below.
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) = with(scope) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The play button is disabled unless canEdit is true. Its click action and icon both
            // get the view model and this reflection.
            IconButton(
                onClick = MeetingPagePlayAction(vm, reflection),
                enabled = canEdit,
                modifier = Modifier
                    .background(SoftTeal, CircleShape)
                    .semantics(mergeDescendants = false, properties = MeetingPagePlayDescription(reflection)),
                content = { MeetingPagePlayIcon(vm, reflection)() },
            )
            // weight(1f) gives the text column all leftover row width, so the menu box stays at
            // the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    displayTitle(reflection),
                    fontWeight = FontWeight.SemiBold,
                )
                // durationMs is a millisecond count, and formatDuration turns it into the shown
                // text.
                Text(formatDuration(reflection.durationMs), color = Muted, fontSize = 12.sp)
            }
            // Wrapping the button and DropdownMenu in one Box makes the menu open anchored to the
            // overflow button.
            Box {
                // This button stays enabled even when canEdit is false; canEdit is passed into the
                // menu instead.
                IconButton(
                    onClick = MeetingPageShowAudioActions(audioActions),
                    modifier = Modifier.semantics(
                        mergeDescendants = false,
                        properties = MeetingPageAudioActionsDescription(reflection),
                    ),
                    content = overflowMenuIcon,
                )
                // The menu gets the same audioActions state it reads for expanded, plus all four
                // action callbacks.
                DropdownMenu(
                    expanded = audioMenuExpanded(audioActions),
                    onDismissRequest = MeetingPageHideAudioActions(audioActions),
                    content = {
                        AudioActionsMenu(
                        reflection,
                        vm,
                        audioActions,
                        transcribe,
                        canEdit,
                        shareAudio,
                        renameAudio,
                        deleteAudio,
                    ) },
                )
            }
        }
        // This line sits under the row in the caller's Column. It is built from this reflection
        // and the view model's transcribingAudioId.
        Text(audioTranscriptionStatus(reflection, vm.transcribingAudioId), color = Muted, fontSize = 12.sp)
    }
}
