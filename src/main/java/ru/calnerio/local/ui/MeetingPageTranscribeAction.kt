/*
 * Sets the shared audioActions flag to false before calling transcribe with the bound reflection,
 * in the same order as the rename and share handlers.
 */
package ru.calnerio.local.ui

import androidx.compose.runtime.MutableState

import ru.calnerio.local.domain.Reflection

internal class MeetingPageTranscribeAction(
    private val transcribe: (Reflection) -> Unit,
    private val reflection: Reflection,
    private val audioActions: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        audioActions.value = false
        transcribe(reflection)
    }
}
