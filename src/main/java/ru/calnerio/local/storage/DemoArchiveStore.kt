/*
 * Implements ArchiveStore over a flat directory inside the app's internal files folder, which is
 * created at construction. Listing returns only regular files and uses each file's absolute path
 * as its locator. read and delete turn that locator back into a File, and create writes through
 * the caller's lambda.
 */
package ru.calnerio.local.storage

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream

/** Демо-файлы как отдельное хранилище во внутренней папке приложения. */
class DemoArchiveStore(context: Context) : ArchiveStore {
    private val root = File(context.filesDir, "demo-vault").apply { mkdirs() }

    override val label = "Учебные примеры · внутренняя папка приложения"

    override fun list(): List<StoredFile> =
        root.listFiles().orEmpty().filter(File::isFile).map { file ->
            StoredFile(file.name, file.absolutePath, file.length(), file.lastModified())
        }

    override fun read(file: StoredFile) = FileInputStream(File(file.locator))

    override fun create(name: String, writer: (OutputStream) -> Unit): StoredFile {
        val target = File(root, name)
        // Refuses to overwrite: an existing name throws IllegalArgumentException before any stream
        // is opened.
        require(!target.exists())
        try {
            target.outputStream().use(writer)
            return StoredFile(name, target.absolutePath, target.length(), target.lastModified())
        } catch (failure: Exception) {
            target.delete()
            throw failure
        }
    }

    override fun delete(file: StoredFile) = check(File(file.locator).delete())
}
