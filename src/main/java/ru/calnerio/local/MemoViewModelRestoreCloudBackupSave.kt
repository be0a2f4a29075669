/*
 * Persists the given backup configuration via BackupPreferences built from the view model's
 * Application.
 */
package ru.calnerio.local

import android.app.Application

import ru.calnerio.local.backup.BackupConfig
import ru.calnerio.local.backup.BackupPreferences

internal fun restoreCloudBackupSave(model: MemoViewModel, config: BackupConfig): Unit {
    BackupPreferences(model.getApplication<Application>()).save(config)
}
