/*
 * Callback that sets the shared audioActions flag to false, hiding the audio actions.
 */
package ru.calnerio.local.ui

import androidx.compose.runtime.MutableState

internal class MeetingPageHideAudioActions(
    private val audioActions: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        audioActions.value = false
    }
}
