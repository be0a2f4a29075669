package ru.calnerio.local.storage

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.calnerio.local.domain.Photo
import ru.calnerio.local.domain.fourDigits
import ru.calnerio.local.domain.newId

class VaultRepository(private val context: Context) {
    /**
     * Write sink that drops every byte, so the full photo can be decrypted as a check without
     * keeping the plaintext in memory.
     */
    private object OutputDiscard : OutputStream() {
        override fun write(value: Int) = Unit
        override fun write(buffer: ByteArray, offset: Int, count: Int) = Unit
    }

    private var store: ArchiveStore? = null
    private var key: ByteArray? = null
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(VaultState())

    suspend fun attachPhoto(meetingId: String, uri: Uri) = withContext(Dispatchers.IO) {
        val importFile = File.createTempFile("photo-import-", ".image", context.cacheDir)
        try {
            requireNotNull(context.contentResolver.openInputStream(uri)).use { input ->
                importFile.outputStream().use { output ->
                    var copied = 0L
                    val buffer = ByteArray(1024 * 64)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // The limit is 30 MiB, or 31,457,280 bytes, checked before each write, so
                        // an oversized source stops early.
                        if (copied > 30L * 1024 * 1024) {
                            throw IllegalArgumentException("Одна фотография — не более 30 МБ")
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Decoding and resizing run before taking the mutex, so slow image work does not block
            // other vault calls.
            val encoded = PhotoMedia.compact(importFile)
            val preview = PhotoMedia.thumbnail(importFile)
            val mimeType = "image/jpeg"
            mutex.withLock {
            // Fails if the vault is not open, with no store or key.
            val currentStore = requireNotNull(store)
            val currentKey = requireNotNull(key)
            val meeting = meetingLocked(meetingId)
            check(!meeting.deleted)
            val client = requireNotNull(
                mutableState.value.snapshot.clients.firstOrNull { it.id == meeting.clientId && !it.deleted }
            )
            val photoId = newId()
            val baseName = "${client.number.fourDigits()}-${meeting.number.fourDigits()}-${meeting.date}-p$photoId"
            val created = mutableListOf<StoredFile>()
            try {
                // Every created file is collected here so a later failure can delete it.
                created += currentStore.create("$baseName.photo.enc") { output ->
                    VaultCrypto.encrypt(encoded, currentKey).also { output.write(it) }
                }
                created += currentStore.create("$baseName.thumb.enc") { output ->
                    VaultCrypto.encrypt(preview, currentKey).also { output.write(it) }
                }
                // Проверяем, что записанные файлы читаются и расшифровываются.
                currentStore.read(created.first()).use {
                    VaultCrypto.decryptStream(it, OutputDiscard, currentKey)
                }
                currentStore.read(created.last()).use {
                    VaultCrypto.decrypt(it.readBytes(), currentKey)
                }
                val photo = Photo(photoId, created.first().name, created.last().name, mimeType)
                saveMeetingLocked(meeting.copy(photos = meeting.photos + photo))
                checkpointLocked()
            } catch (error: Exception) {
                // runCatching keeps a failed delete from hiding the original error, which is
                // rethrown after cleanup.
                created.forEach { runCatching { deleteStored(currentStore, it) } }
                throw error
            }
            }
        } finally {
            // The temporary copy is removed on both success and failure.
            importFile.delete()
        }
    }

    suspend fun photoBytes(photo: Photo, thumbnail: Boolean = true): ByteArray =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val currentStore = requireNotNull(store)
                val storedName = if (thumbnail) photo.thumbnailName else photo.fileName
                // The file is matched by its stored name, and a missing one fails with an error.
                val file = currentStore.list().firstOrNull { it.name == storedName }
                    ?: error("Фотография отсутствует в рабочей папке")
                currentStore.read(file).use { VaultCrypto.decrypt(it.readBytes(), requireNotNull(key)) }
            }
        }

}
