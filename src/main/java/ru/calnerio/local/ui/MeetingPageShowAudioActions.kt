/*
 * Callback that sets the shared audioActions flag to true; MeetingPageHideAudioActions sets it
 * back to false.
 */
package ru.calnerio.local.ui

import androidx.compose.runtime.MutableState

internal class MeetingPageShowAudioActions(
    private val audioActions: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        audioActions.value = true
    }
}
