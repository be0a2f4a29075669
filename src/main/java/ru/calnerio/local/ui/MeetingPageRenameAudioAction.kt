/*
 * Click handler that first clears the shared audioActions flag and then passes the reflection to
 * renameAudio, so the flag is already false when renameAudio runs.
 */
package ru.calnerio.local.ui

import androidx.compose.runtime.MutableState

import ru.calnerio.local.domain.Reflection

internal class MeetingPageRenameAudioAction(
    private val renameAudio: (Reflection) -> Unit,
    private val reflection: Reflection,
    private val audioActions: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        audioActions.value = false
        renameAudio(reflection)
    }
}
