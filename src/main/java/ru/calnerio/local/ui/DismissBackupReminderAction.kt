/*
 * Adapts the view model's dismissBackupReminder into a plain no-argument callback.
 */
package ru.calnerio.local.ui

import ru.calnerio.local.MemoViewModel

internal class DismissBackupReminderAction(
    private val vm: MemoViewModel
) : () -> Unit {
    override operator fun invoke() {
        vm.dismissBackupReminder()
    }
}
