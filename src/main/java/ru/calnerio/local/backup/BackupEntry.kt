/*
 * One backup file: its name, content hash and expected byte size.
 */
package ru.calnerio.local.backup

data class BackupEntry(val name: String, val hash: String, val size: Long)
