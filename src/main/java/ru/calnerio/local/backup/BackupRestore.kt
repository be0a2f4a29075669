package ru.calnerio.local.backup

import kotlinx.coroutines.CoroutineScope

import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.diagnostics.backupProvider
import ru.calnerio.local.storage.ArchiveStore

internal suspend fun backupRestore(
    config: BackupConfig,
    snapshotName: String,
    archive: ArchiveStore,
    cloudOverride: CloudStore?,
    engine: BackupEngine,
    status: (String) -> Unit,
    assertRollbackAllowed: (ByteArray) -> Unit,
    password: CharArray,
    scope: CoroutineScope,
) = Diagnostics.trace(
    LogOperation.BACKUP_RESTORE,
    config.provider.backupProvider(),
) {
    backupRestoreStep(
        snapshotName,
        archive,
        config,
        cloudOverride,
        engine,
        status,
        assertRollbackAllowed,
        scope,
        password,
    )
}
