/*
 * Backup name parts and flags from which backupLabel picks its caption.
 */
package ru.calnerio.local.backup

data class BackupLocation(
    val file: String,
    val folder: String? = null,
    val legacy: Boolean = false,
    val flat: Boolean = false
)
