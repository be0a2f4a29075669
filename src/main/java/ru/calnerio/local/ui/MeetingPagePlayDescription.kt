/*
 * Semantics block that gives the play control an accessibility description: a Russian "play"
 * prefix followed by the reflection's display title.
 */
package ru.calnerio.local.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import ru.calnerio.local.domain.Reflection

internal class MeetingPagePlayDescription(
    private val reflection: Reflection
) : (SemanticsPropertyReceiver) -> Unit {
    override operator fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Воспроизвести: ${reflection.displayTitle()}"
    }
}
