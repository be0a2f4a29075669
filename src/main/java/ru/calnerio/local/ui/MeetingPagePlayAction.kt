/*
 * Binds a reflection to the view model's play call so it can serve as a no-argument click handler.
 */
package ru.calnerio.local.ui

import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.Reflection

internal class MeetingPagePlayAction(
    private val vm: MemoViewModel,
    private val reflection: Reflection
) : () -> Unit {
    override operator fun invoke() {
        vm.play(reflection)
    }
}
