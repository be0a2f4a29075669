package ru.calnerio.local.backup

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

interface CloudStore {
    fun folders(): List<String> = emptyList()
    /**
     * Stores without folder support throw here, and folders() stays empty by default.
     */
    fun child(name: String, create: Boolean = false): CloudStore {
        throw IllegalStateException("Провайдер не поддерживает папки копий")
    }
    fun list(): List<CloudFile>
    fun read(name: String): InputStream
    fun put(name: String, file: File)
    @Throws(FileNotFoundException::class)
    fun delete(name: String)
}
