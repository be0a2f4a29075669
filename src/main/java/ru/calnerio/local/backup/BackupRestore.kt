/*
 * Restores a chosen backup copy into a local archive and traces the operation for diagnostics.
 * backupRestore wraps backupRestoreStep, which holds the engine's shared gate for the whole
 * restore. The step resolves the cloud store, downloads and verifies the entries into a private
 * staging folder, and only then writes into the archive.
 */
package ru.calnerio.local.backup

import java.io.File
import java.io.FilterInputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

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
    backupProvider(config.provider),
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

/**
 * Reads the chosen copy's manifest with the folder password, downloads every entry into staging
 * (named by hash, checked by size and hash), checks the records, then writes the entries into the
 * target folder and its key file `calnerio.vault` last.
 */
private suspend fun backupRestoreStep(
    snapshotName: String,
    archive: ArchiveStore,
    config: BackupConfig,
    cloudOverride: CloudStore?,
    engine: BackupEngine,
    status: (String) -> Unit,
    assertRollbackAllowed: (ByteArray) -> Unit,
    scope: CoroutineScope,
    password: CharArray,
) = BackupEngine.gate.withLock {
    val location = backupLocation(snapshotName)
    // An override store is used as given. Otherwise the root store for the location's legacy flag
    // is used, narrowed to its folder when one is named.
    val cloud = cloudOverride ?: rootCloudStore(engine.context, config, location.legacy).let { root ->
        location.folder?.let { root.child(it) } ?: root
    }
    val transfers = CloudTransfers(engine.retryPause)
    status("Чтение состава копии")
    // The manifest download is capped at 33554432 bytes (32 MiB) before it is opened with the
    // password.
    val opened = BackupFormat.open(
        transfers.read(cloud, location.file, "Чтение состава копии", status) { readLimited(it, 33554432) },
        password,
    )
    val staging = File(engine.context.cacheDir, "restore-${UUID.randomUUID()}").apply { mkdirs() }
    try {
        // The rollback check sees the header before any entry is fetched; if it throws, the
        // finally block still clears the key and the staging folder.
        assertRollbackAllowed(opened.header)
        val entries = opened.manifest.entries
        entries.forEachIndexed { index, entry ->
            scope.ensureActive()
            val label = "Загрузка: ${index + 1} / ${entries.size}"
            status(label)
            // Entries that share a hash share one staging file and are downloaded once.
            val file = File(staging, entry.hash)
            if (!file.exists()) transfers.read(cloud, entry.name, label, status) { input ->
                // The bytes land in staging while they are hashed; a longer, shorter or altered
                // file is refused.
                file.outputStream().use { output ->
                    val copy = object : FilterInputStream(input) {
                        override fun read(b: ByteArray, off: Int, len: Int) =
                            super.read(b, off, len).also { if (it > 0) output.write(b, off, it) }
                    }
                    // The hashing pulls the download through, so a mismatch aborts the whole
                    // restore before the archive is touched.
                    require(BackupEngine.digest(copy, entry.size) == entry.hash) { "Файл копии повреждён" }
                }
            }
        }
        status("Проверка записей копии")
        // Validation runs on the complete staging set, before anything is written to the archive.
        engine.validateRecords(opened, staging)
        status("Запись файлов в рабочую папку")
        entries.forEach { entry ->
            scope.ensureActive()
            archive.create(entry.name) { output -> File(staging, entry.hash).inputStream().use { it.copyTo(output) } }
        }
        // Written only after every entry; a failure earlier leaves it unwritten.
        archive.create("calnerio.vault") { it.write(opened.header) }
        Unit
    } finally {
        // Runs on success and on failure alike.
        opened.key.fill(0)
        staging.deleteRecursively()
    }
}
