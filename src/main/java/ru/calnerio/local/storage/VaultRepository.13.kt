package ru.calnerio.local.storage

import java.io.File
import java.io.OutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.calnerio.local.domain.ArchiveNames
import ru.calnerio.local.domain.Reflection
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.domain.newId

class VaultRepository {
    private var key: ByteArray? = null
    private var store: ArchiveStore? = null
    private val mutableState = MutableStateFlow(VaultState())
    private val mutex = Mutex()
    private val versions = mutableMapOf<String, MutableList<StoredFile>>()

    private fun commit(
        meetingId: String,
        fileName: String,
        payload: ByteArray,
    ) {
        val target = requireNotNull(store)
        val key = requireNotNull(key)
        markDirtyLocked()
        val encrypted = VaultCrypto.encrypt(payload, key)
        val candidate = target.create(fileName) { it.write(encrypted) }
        // Read the written file back and make sure it decrypts to the same bytes.
        try {
            val verified = target.read(candidate).use { VaultCrypto.decrypt(it.readBytes(), key) }
            check(MessageDigest.isEqual(payload, verified)) { "Проверка сохранённого файла не пройдена" }
            verified.fill(0)
        } catch (failure: Exception) {
            // A cleanup error is swallowed so that the original verification failure is the one
            // rethrown.
            runCatching { deleteStored(target, candidate) }
            throw failure
        }
        // Old versions are deleted only after the new file has been verified. A failed check above
        // leaves the previous file in place.
        val previous = versions[meetingId].orEmpty().toList()
        versions[meetingId] = mutableListOf(candidate)
        previous.forEach { old ->
            runCatching { deleteStored(target, old) }
                .onFailure {
                    mutableState.value = mutableState.value.copy(
                        warnings = mutableState.value.warnings +
                            "Осталась предыдущая версия ${old.name}",
                    )
                    // A version that could not be deleted stays listed next to the new one, so it
                    // remains tracked.
                    versions.getValue(meetingId) += old
                }
        }
        // The caller's array is cleared here, so the caller cannot reuse it after commit returns.
        payload.fill(0)
    }

    suspend fun attachRecording(
        meetingId: String,
        file: File,
        durationMs: Long,
        autoTranscribe: Boolean = false,
        clean: Boolean = true,
        mimeType: String = "audio/mp4",
        keepAudio: Boolean = true,
        speechProvider: String? = null,
        cleanerProvider: String? = null,
    ): Reflection = withContext(Dispatchers.IO) {
        // Holding the lock keeps two concurrent attachments from computing the same attempt
        // number.
        mutex.withLock {
            val target = requireNotNull(store)
            val key = requireNotNull(key)
            val snapshot = mutableState.value.snapshot
            val meeting = meetingLocked(meetingId)
            check(!meeting.deleted)
            val client = requireNotNull(snapshot.clients.find { it.id == meeting.clientId })
            val reflectionId = newId()
            // The next number is one past the highest, so gaps are never reused. For example,
            // numbers 1 and 3 give 4, and no reflections give 1.
            val attempt = (meeting.reflections.maxOfOrNull { it.number } ?: 0) + 1
            val fileName = ArchiveNames.audio(client, meeting, attempt, reflectionId)
            val stored = target.create(fileName) { out ->
                file.inputStream().use { VaultCrypto.encryptStream(it, out, key) }
            }
            try {
                // Decrypt the whole stored stream once to verify it is readable.
                target.read(stored).use { input ->
                    VaultCrypto.decryptStream(input, OutputDiscard, key)
                }
                val reflection = Reflection(
                    id = reflectionId,
                    number = attempt,
                    title = "Рефлексия $attempt",
                    durationMs = durationMs,
                    audioFileName = stored.name,
                    status = if (autoTranscribe) TranscriptionStatus.QUEUED else TranscriptionStatus.NOT_REQUESTED,
                    enhanceRequested = if (autoTranscribe) clean else null,
                    codec = mimeType,
                    keepOriginalAudio = keepAudio,
                    speechProvider = if (autoTranscribe) speechProvider else null,
                    cleanupProvider = if (autoTranscribe) cleanerProvider else null,
                )
                saveMeetingLocked(meeting.copy(reflections = meeting.reflections + reflection))
                checkpointLocked()
                reflection
            } catch (error: Exception) {
                // Any failure after the file is stored, including saving the meeting or the
                // checkpoint, removes the stored audio.
                runCatching { deleteStored(target, stored) }
                throw error
            }
        }
    }

    // Output sink that drops everything written to it.
    private object OutputDiscard : OutputStream() {
        /**
         * Decrypted audio is discarded during verification instead of being held in memory.
         */
        override fun write(value: Int) = Unit

        override fun write(buffer: ByteArray, offset: Int, length: Int) = Unit
    }
}
