package ru.calnerio.local.storage

import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

/**
 * Абстракция места хранения файлов архива. Файлы адресуются простым именем.
 */
interface ArchiveStore {
    /** Удобочитаемая подпись хранилища. */
    val label: String

    /** Список файлов хранилища. */
    fun list(): List<StoredFile>

    /**
     * Свежий список файлов. По умолчанию — обычный [list].
     */
    fun refresh(): List<StoredFile> = list()

    /**
     * Статус одного файла. По умолчанию — ищет файл с тем же именем в [list];
     * null, если такого нет.
     */
    fun stat(file: StoredFile): StoredFile? = list().firstOrNull { it.name == file.name }

    /** Открывает файл для чтения. */
    fun read(file: StoredFile): InputStream

    /**
     * Создаёт файл [name]; содержимое пишет [writer] в предоставленный stream.
     */
    fun create(name: String, writer: (OutputStream) -> Unit): StoredFile

    /**
     * Заменяет файл-маркер кеша содержимым, которое пишет [writer].
     * По умолчанию не поддерживается и бросает [IllegalStateException].
     */
    @Suppress("unused")
    @Throws(FileNotFoundException::class)
    fun replaceCacheMarker(file: StoredFile, writer: (OutputStream) -> Unit): StoredFile {
        // Stores that do not override this always fail here, so callers get IllegalStateException
        // rather than the declared FileNotFoundException and must handle both.
        throw IllegalStateException("Маркер не поддерживается")
    }

    /**
     * Идентичность хранилища для кеша. По умолчанию — null.
     */
    @Suppress("unused")
    val cacheIdentity: String? get() = null

    /**
     * Передаёт хранилищу известный список файлов. По умолчанию ничего не делает.
     */
    @Suppress("unused")
    fun seed(files: List<StoredFile>) {}

    @Throws(FileNotFoundException::class)
    fun delete(file: StoredFile)
}
