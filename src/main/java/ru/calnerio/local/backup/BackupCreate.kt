/*
 * Runs backup creation inside a diagnostics trace tagged with the BACKUP operation and the
 * configured provider, passing every argument on to backupCreateStep.
 */
package ru.calnerio.local.backup

import kotlinx.coroutines.CoroutineScope

import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.diagnostics.backupProvider
import ru.calnerio.local.storage.ArchiveStore
import ru.calnerio.local.storage.VaultRepository

internal suspend fun backupCreate(
    scope: CoroutineScope,
    config: BackupConfig,
    engine: BackupEngine,
    status: (String) -> Unit,
    cloudOverride: CloudStore?,
    repository: VaultRepository,
    sourceOverride: ArchiveStore?,
) = Diagnostics.trace(
    LogOperation.BACKUP,
    backupProvider(config.provider),
) {
    // The trace block's argument is forwarded last, after the caller's values, which are passed in
    // a different order from this function's parameters.
    backupCreateStep(
        config,
        engine,
        scope,
        status,
        cloudOverride,
        repository,
        sourceOverride,
        it,
    )
}
