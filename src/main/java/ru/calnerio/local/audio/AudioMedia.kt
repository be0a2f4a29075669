/*
 * Copies the audio behind a content URI into a temporary cache file and validates it, all on the
 * IO dispatcher. The copy is capped in size. The container is detected from the leading bytes, and
 * MediaExtractor checks the tracks. MediaMetadataRetriever then reads the duration. The helpers at
 * the end map between the detected MIME types and file extensions.
 */
package ru.calnerio.local.audio

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AudioMedia {
    /**
     * This is 15,728,640 bytes; the copy throws only once the running total exceeds it, so a file
     * of exactly this size passes.
     */
    const val MAX_BYTES = 15L * 1024 * 1024

    data class Prepared(val file: File, val durationMs: Long, val mime: String)

    suspend fun prepare(context: Context, uri: Uri): Prepared = withContext(Dispatchers.IO) {
        /**
         * Created before the try so that the catch can delete it on any failure, including an
         * oversize or rejected file.
         */
        val file = File.createTempFile("audio-import-", ".audio", context.cacheDir)
        try {
            val input = context.contentResolver.openInputStream(uri)
                ?: throw IllegalArgumentException("Не удалось прочитать аудиофайл")
            input.use { source ->
                file.outputStream().use { target ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > MAX_BYTES) {
                            throw IllegalArgumentException("Аудиофайл должен быть не больше 15 МБ")
                        }
                        target.write(buffer, 0, read)
                    }
                }
            }

            // Reads up to 16 bytes and keeps only what a short read returned; an empty file gives
            // an empty array, which matches no format and is rejected.
            val bytes = file.inputStream().use { input ->
                ByteArray(16).let { it.copyOf(input.read(it).coerceAtLeast(0)) }
            }
            // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets.
            val header = bytes.toString(Charsets.ISO_8859_1)
            // Detect the container from the leading magic bytes.
            val mime = when {
                header.startsWith("RIFF") && header.drop(8).startsWith("WAVE") -> "audio/wav"
                header.startsWith("OggS") -> "audio/ogg"
                header.startsWith("fLaC") -> "audio/flac"
                // Accepts an ID3 tag or a bare MPEG frame sync: 0xFF, then a byte with its top
                // three bits set and a nonzero layer field.
                header.startsWith("ID3") ||
                    (bytes.size >= 2 &&
                        (bytes[0].toInt() and 0xFF) == 0xFF &&
                        (bytes[1].toInt() and 0xE0) == 0xE0 && (bytes[1].toInt() and 0x06) != 0) -> "audio/mpeg"
                header.length >= 8 && header.substring(4).startsWith("ftyp") -> "audio/mp4"
                // WebM files start with this EBML signature.
                bytes.take(4).map { it.toInt() and 0xFF } == listOf(0x1A, 0x45, 0xDF, 0xA3) -> "audio/webm"
                else -> throw IllegalArgumentException(
                    "Выберите аудио MP3, M4A, WAV, OGG, FLAC или WebM",
                )
            }

            MediaExtractor().apply {
                try {
                    setDataSource(file.path)
                    val mimes = (0 until trackCount).map {
                        getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty()
                    }
                    // Rejects files with no audio track, including those with zero tracks, and any
                    // file that also carries video; a track without a MIME key counts as neither.
                    if (mimes.none { it.startsWith("audio/") } || mimes.any { it.startsWith("video/") }) {
                        throw IllegalArgumentException("В файле должно быть аудио, не видео")
                    }
                } finally {
                    release()
                }
            }

            var durationMs = 0L
            MediaMetadataRetriever().apply {
                try {
                    setDataSource(file.path)
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull()?.let { durationMs = it }
                } finally {
                    release()
                }
            }
            // A missing or non-numeric duration leaves 0, which fails this check.
            if (durationMs !in 1L..MAX_DURATION_MS) {
                throw IllegalArgumentException("Аудио должно быть длительностью до 15 минут")
            }
            Prepared(file, durationMs, mime)
        } catch (error: Exception) {
            // Deleting before rethrowing leaves no partial temporary file, even on coroutine
            // cancellation.
            file.delete()
            throw error
        }
    }

    fun extension(mime: String): String = when (mime) {
        "audio/wav" -> "wav"
        "audio/ogg" -> "ogg"
        "audio/flac" -> "flac"
        "audio/mpeg" -> "mp3"
        "audio/webm" -> "webm"
        else -> "m4a"
    }

    /**
     * Inverse of extension, case-insensitive; any unknown extension maps to audio/mp4, so m4a
     * round-trips.
     */
    fun mimeForExtension(extension: String): String = when (extension.lowercase()) {
        "wav" -> "audio/wav"
        "ogg" -> "audio/ogg"
        "flac" -> "audio/flac"
        "mp3" -> "audio/mpeg"
        "webm" -> "audio/webm"
        else -> "audio/mp4"
    }
}
