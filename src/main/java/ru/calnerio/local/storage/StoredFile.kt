package ru.calnerio.local.storage

/**
 * Файл хранилища: имя, локатор (путь или URI документа), размер и время изменения.
 * Размер и время 0 означают «неизвестно».
 */
data class StoredFile(
    val name: String,
    val locator: String,
    val size: Long = 0,
    val modified: Long = 0,
)
