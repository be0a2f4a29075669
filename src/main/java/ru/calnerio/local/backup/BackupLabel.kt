/*
 * Builds a display label from a 17-character stamp, taken after a prefix is stripped, shown after
 * the folder or a fixed caption.
 */
package ru.calnerio.local.backup

fun backupLabel(name: String): String {
    val location = backupLocation(name)
    val stamp = location.file.removePrefix("mmcopy-").removePrefix("mmsnapshot-").take(17)
    return when {
        location.folder != null -> "${location.folder} · $stamp"
        location.legacy -> "Старая копия · $stamp"
        location.flat -> "Копия 0.7.7 · $stamp"
        else -> "Резервная папка · $stamp"
    }
}
