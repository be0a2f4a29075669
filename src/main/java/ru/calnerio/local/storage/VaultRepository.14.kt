package ru.calnerio.local.storage

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.calnerio.local.audio.AudioMedia
import ru.calnerio.local.domain.Reflection

class VaultRepository(private val context: Context) {
    private val mutex = Mutex()

    private var store: ArchiveStore? = null
    private var key: ByteArray? = null

    // Decrypts the stored audio into a temporary playback file in the cache directory, under the repository lock.
    suspend fun audioForPlayback(reflection: Reflection): File = withContext(Dispatchers.IO) {
        // The store and key are read inside this lock, so other calls that take it cannot run
        // during decryption.
        mutex.withLock {
            check(!reflection.audioDeleted) { "Аудио удалено после успешной расшифровки" }
            val activeStore = requireNotNull(store)
            // Entries are matched by exact file name.
            val entry = activeStore.list().find { it.name == reflection.fileName }
                ?: throw IllegalStateException("Аудио отсутствует в этой папке. Возможно, перенесены только тексты")
            val output = File.createTempFile("playback-", ".${AudioMedia.extension(reflection.mimeType)}", context.cacheDir)
            try {
                FileOutputStream(output).use { out ->
                    activeStore.read(entry).use { input ->
                        VaultCrypto.decryptStream(input, out, requireNotNull(key))
                    }
                }
            } catch (e: Exception) {
                // On any failure the partly decrypted file is removed, so no truncated audio is
                // left in the cache.
                output.delete()
                throw IllegalStateException("Аудиофайл повреждён или не удалось его открыть", e)
            }
            // On success the temp file is not deleted here; the caller must remove it.
            output
        }
    }

}
