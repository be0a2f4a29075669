/*
 * Saves the given backup configuration to backup preferences built from the view model's
 * application.
 */
package ru.calnerio.local

import android.app.Application

import ru.calnerio.local.backup.BackupConfig
import ru.calnerio.local.backup.BackupPreferences

internal class ConfigureBackupAction(private val viewModel: MemoViewModel, private val config: BackupConfig) {
    fun execute() {
        BackupPreferences(viewModel.getApplication<Application>()).save(config)
    }
}
