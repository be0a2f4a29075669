/*
 * A listed cloud file with its size, where -1 means the size is unknown.
 */
package ru.calnerio.local.backup

data class CloudFile(
    val name: String,
    val size: Long = -1
)
