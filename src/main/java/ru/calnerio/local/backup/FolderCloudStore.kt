/*
 * Adapts a user-chosen folder, held as an ArchiveStore, to the CloudStore interface, matching
 * backup names to stored files by exact name. list() reads through refresh(), while read() and
 * delete() look names up through list(). Subfolder operations work only when the store is a
 * FolderArchiveStore: otherwise folders() is empty and child() throws IllegalArgumentException.
 */
package ru.calnerio.local.backup

import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import ru.calnerio.local.storage.ArchiveStore
import ru.calnerio.local.storage.FolderArchiveStore
import ru.calnerio.local.storage.StoredFile

/**
 * CloudStore поверх локального хранилища архивов (папки, выбранной пользователем).
 */
class FolderCloudStore(private val store: ArchiveStore) : CloudStore {

    /**
     * Папка резервной копии не должна совпадать с рабочей папкой.
     */
    fun requireSeparateSource(source: String) {
        // An empty source and a store that is not a FolderArchiveStore both pass; only a folder
        // store that resolves the parsed source URI to its own folder is rejected.
        require(source.isEmpty()
            || store !is FolderArchiveStore
            || !store.isSameFolder(Uri.parse(source))
        ) { "Рабочая папка и папка копии совпадают. Выберите другое место резервирования." }
    }

    /**
     * Returns the first entry with that exact name; a missing name raises
     * IllegalArgumentException, not FileNotFoundException.
     */
    private fun file(name: String): StoredFile =
        store.list().firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("Файл резервной копии не найден")

    override fun list(): List<CloudFile> =
        store.refresh().map { CloudFile(it.name, it.size) }

    override fun read(name: String): InputStream = store.read(file(name)) ?: throw FileNotFoundException(name)

    override fun put(name: String, file: File) {
        require(validCloudName(name))
        // The name check runs after the content has been written, so a provider that renames the
        // file makes put fail even though the copy exists under the new name.
        require(
            store.create(name) { out -> file.inputStream().use { it.copyTo(out) } }.name == name
        ) { "Провайдер папки изменил имя файла копии" }
    }

    @Throws(FileNotFoundException::class)
    override fun delete(name: String) {
        require(validCloudName(name))
        store.delete(file(name))
    }

    /**
     * Only subfolder names passing validCopyFolder are exposed.
     */
    override fun folders() = (store as? FolderArchiveStore)
        ?.folderNames().orEmpty().filter(::validCopyFolder)

    override fun child(name: String, create: Boolean): CloudStore {
        require(validCopyFolder(name))
        val folder = requireNotNull(store as? FolderArchiveStore)
        return FolderCloudStore(folder.subfolder(name, create))
    }
}
