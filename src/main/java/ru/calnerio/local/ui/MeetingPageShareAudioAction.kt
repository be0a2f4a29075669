/*
 * Clears the shared audioActions flag and then hands the reflection to shareAudio, so the flag is
 * already false when shareAudio runs.
 */
package ru.calnerio.local.ui

import androidx.compose.runtime.MutableState

import ru.calnerio.local.domain.Reflection

internal class MeetingPageShareAudioAction(
    private val shareAudio: (Reflection) -> Unit,
    private val reflection: Reflection,
    private val audioActions: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        audioActions.value = false
        shareAudio(reflection)
    }
}
