/*
 * Holds one client record as an immutable value, with revision, modification time, deletion flag
 * and sync hash alongside its name and description.
 */
package ru.calnerio.local.domain

/**
 * Defaults are evaluated in order, so createdAt takes the modifiedAt actually passed, and
 * previewAvailable follows contentLoaded unless given.
 */
data class Client(
    val id: String = newId(),
    val number: Int,
    val name: String,
    val description: String = "",
    val revision: Int = 1,
    val modifiedAt: String = now(),
    val deleted: Boolean = false,
    val contentLoaded: Boolean = true,
    val syncHash: String = "",
    val createdAt: String = modifiedAt,
    val preview: String = "",
    val previewAvailable: Boolean = contentLoaded,
)
