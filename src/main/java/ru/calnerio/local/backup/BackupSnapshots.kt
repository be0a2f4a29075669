/*
 * Lists restorable snapshots as prefixed choices that backupLocation parses. The list holds the
 * highest-named copy in the root, then at most one copy per subfolder in folder-name order, then
 * every legacy snapshot, highest name first.
 */
package ru.calnerio.local.backup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun backupSnapshots(
    scope: CoroutineScope,
    config: BackupConfig,
    cloudOverride: CloudStore?,
    engine: BackupEngine,
): List<String> {
    config.validate()
    val copyStore = cloudOverride ?: rootCloudStore(engine.context, config)
    // Example: ["mmcopy-a", "mmcopy-b", "x"] yields ["mmcopy-b"].
    fun latest(names: List<String>) = names
        .filter { it.startsWith("mmcopy-") && validCloudName(it) }
        .sortedDescending()
        .take(1)
    val copyNames = copyStore.list().map { it.name }
    // With an override store, root names stay unprefixed.
    val snapshots = latest(copyNames)
        .map { if (cloudOverride == null) "root:$it" else it }
        .toMutableList()
    if (cloudOverride == null) {
        copyStore.folders().sorted().forEach { folder ->
            scope.coroutineContext.ensureActive()
            snapshots += latest(copyStore.child(folder).list().map { it.name })
                .map { "folder:$folder|$it" }
        }
    }
    // Legacy snapshots come from a separate legacy root. When an override is given or the provider
    // is "folder", the root listing is reused instead.
    val legacyFiles = if (cloudOverride == null && config.provider != "folder") {
        rootCloudStore(engine.context, config, true).list().map { it.name }
    } else {
        copyNames
    }
    snapshots += legacyFiles
        .filter { it.startsWith("mmsnapshot-") && validCloudName(it) }
        .sortedDescending()
        .map { "legacy:$it" }
    return snapshots
}
