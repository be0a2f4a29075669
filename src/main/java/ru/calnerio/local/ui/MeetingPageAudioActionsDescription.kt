/*
 * Semantics block that gives the audio-actions control an accessibility description: a fixed
 * Russian prefix followed by the reflection's display title.
 */
package ru.calnerio.local.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import ru.calnerio.local.domain.Reflection

internal class MeetingPageAudioActionsDescription(
    private val reflection: Reflection
) : (SemanticsPropertyReceiver) -> Unit {
    override operator fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription =
            "Действия с аудио: ${reflection.displayTitle()}"
    }
}
