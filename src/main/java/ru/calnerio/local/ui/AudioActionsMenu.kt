/*
 * Builds the entries of a reflection's audio dropdown in the enclosing column: transcribe, share,
 * rename and delete. Each click handler is a small function object holding the reflection, its
 * callback and the menu-open flag. Each is remembered, so the handler is rebuilt only when one of
 * those keys changes.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.Reflection
import ru.calnerio.local.domain.TranscriptionStatus

// Items of the dropdown menu with the actions for a reflection's audio recording.
@Composable
internal fun ColumnScope.AudioActionsMenu(
    r: Reflection,
    vm: MemoViewModel,
    audioActions: MutableState<Boolean>,
    transcribe: (Reflection) -> Unit,
    canEdit: Boolean,
    shareAudio: (Reflection) -> Unit,
    renameAudio: (Reflection) -> Unit,
    deleteAudio: (Reflection) -> Unit,
) {
    // Transcription is offered only while it is not done or under way and the site can transcribe
    if (r.transcriptionStatus != TranscriptionStatus.COMPLETE && r.transcriptionStatus != TranscriptionStatus.QUEUED &&
        r.transcriptionStatus != TranscriptionStatus.PROCESSING && vm.canTranscribe) {
        // Keying on r means a changed reflection gives a new handler, so a click never acts on an
        // older reflection; with unchanged keys the same instance is kept across recompositions.
        val onTranscribe: () -> Unit = remember(audioActions, transcribe, r) {
            MeetingPageTranscribeAction(transcribe = transcribe, reflection = r, audioActions = audioActions)
        }
        // When canEdit is false the item is still shown but cannot be clicked; the same holds for
        // the other three items.
        DropdownMenuItem(text = { Text("Расшифровать") }, onClick = onTranscribe, enabled = canEdit)
    }
    // Share, rename and delete are shown whatever the transcription status is.
    val onShare: () -> Unit = remember(audioActions, shareAudio, r) {
        MeetingPageShareAudioAction(shareAudio = shareAudio, reflection = r, audioActions = audioActions)
    }
    DropdownMenuItem(text = { Text("Поделиться") }, onClick = onShare, enabled = canEdit)
    val onRename: () -> Unit = remember(audioActions, renameAudio, r) {
        MeetingPageRenameAudioAction(renameAudio = renameAudio, reflection = r, audioActions = audioActions)
    }
    DropdownMenuItem(text = { Text("Переименовать") }, onClick = onRename, enabled = canEdit)
    // DeleteAudioAction closes the menu before it deletes.
    val onDelete: () -> Unit = remember(audioActions, deleteAudio, r) {
        DeleteAudioAction(deleteAudio = deleteAudio, reflection = r, audioActions = audioActions)
    }
    DropdownMenuItem(text = { Text("Удалить") }, onClick = onDelete, enabled = canEdit)
}
