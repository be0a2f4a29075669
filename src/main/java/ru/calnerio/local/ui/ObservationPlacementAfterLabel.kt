/*
 * Renders a single text line inside a row's scope: the fixed prefix "После:" followed by the given
 * meeting's source label.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.ObservationSelection

internal class ObservationPlacementAfterLabel(
    private val meeting: Meeting,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("После: ${ObservationSelection.sourceLabel(meeting)}")
    }
}
