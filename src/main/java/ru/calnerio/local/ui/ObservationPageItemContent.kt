/*
 * Renders one observation source as a text button that shows its label and revision. A click shows
 * the first meeting in the view model's vault snapshot whose id matches the source and that is not
 * deleted. If no meeting matches, the click does nothing.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.ObservationSource

internal class ObservationPageItemContent(
    private val items: List<ObservationSource>,
    private val vm: MemoViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
      with(scope) {
        val source = items[index]
              // The lookup runs when the button is clicked, so it reads the snapshot as it is at
              // that moment, not as it was during composition.
              TextButton(onClick = {
                val meeting = vm.vault.value.snapshot.meetings.firstOrNull {
                    it.id == source.id && !it.deleted
                }
                meeting?.let(vm::showMeeting)
              }) {
                    Text(source.label + " \u00b7 \u0432\u0435\u0440\u0441\u0438\u044f " + source.revision)
              }
      }
    }
}
