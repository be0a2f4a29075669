/*
 * Click handler for the delete item: clears the menu-open flag first, so the menu closes even if
 * deleteAudio throws.
 */
package ru.calnerio.local.ui

import androidx.compose.runtime.MutableState
import ru.calnerio.local.domain.Reflection

internal class DeleteAudioAction(
    private val deleteAudio: (Reflection) -> Unit,
    private val reflection: Reflection,
    private val audioActions: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        audioActions.value = false; deleteAudio(reflection)
    }
}
