package ru.calnerio.local.storage

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.calnerio.local.domain.Photo
import ru.calnerio.local.domain.TranscriptionStatus

// Holds the photo export for processing, the delete operations for photos,
// meetings and reflections, and the helper that removes the stored files
// of deleted items.
class VaultRepository(
    private val context: Context,
) {
    /**
     * Serializes all changes. Every method ending in "Locked" expects this mutex to be held.
     */
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(
        VaultState(exists = VaultFiles.exists(context), locked = true),
    )
    private var store: ArchiveStore? = null

    suspend fun photoForProcessing(photo: Photo): File = withContext(Dispatchers.IO) {
        val output = File.createTempFile("ocr-", ".jpg", context.cacheDir)
        try {
            val bytes = photoBytes(photo, thumbnail = false)
            try {
                output.writeBytes(bytes)
            } finally {
                // Wipe the decrypted bytes from memory once written.
                bytes.fill(0)
            }
            output
        } catch (error: Exception) {
            // Removes the temp file so a partial export is not left in the cache, then rethrows
            // the original error.
            output.delete()
            throw error
        }
    }

    suspend fun deletePhoto(meetingId: String, photoId: String, password: CharArray) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The password is checked before anything is read or changed.
            verifyPasswordLocked(password)
            val meeting = meetingLocked(meetingId)
            // Photos of a meeting already marked deleted cannot be removed here; check throws
            // IllegalStateException.
            check(!meeting.deleted)
            // requireNotNull throws IllegalArgumentException when no photo has this id.
            val photo = requireNotNull(meeting.photos.firstOrNull { it.id == photoId })
            saveMeetingLocked(meeting.copy(photos = meeting.photos.filterNot { it.id == photoId }))
            deleteAudioFiles(listOf(photo.fileName, photo.thumbnailName))
            checkpointLocked()
        }
    }

    suspend fun deleteMeeting(id: String, password: CharArray) = withContext(Dispatchers.IO) {
        mutex.withLock {
            verifyPasswordLocked(password)
            deleteMeetingLocked(id)
            checkpointLocked()
        }
    }

    // Marks the meeting deleted and clears its content, then removes its stored files.
    private fun deleteMeetingLocked(id: String) {
        val meeting = meetingLocked(id)
        saveMeetingLocked(
            meeting.copy(
                notes = "",
                summary = "",
                deleted = true,
                observation = meeting.observation?.copy(
                    text = "",
                    transcription = "",
                    highlights = emptyList(),
                    transcriptionStatus = TranscriptionStatus.NOT_REQUESTED,
                    transcriptionSummary = "",
                    actionItems = "",
                    notes = "",
                ),
                reflections = emptyList(),
                photos = emptyList(),
            ),
        )
        // Uses `meeting` as read before the save. The saved copy has empty reflections and photos,
        // so its lists would name no files.
        deleteAudioFiles(
            meeting.reflections.map { it.fileName } +
                meeting.photos.flatMap { listOf(it.fileName, it.thumbnailName) },
        )
    }

    private fun deleteAudioFiles(names: List<String>) {
        val archive = requireNotNull(store)
        // The archive is listed once, so each name is a map lookup rather than a fresh listing.
        val archived = archive.list().associateBy { it.name }
        names.forEach { name ->
            val file = archived[name] ?: return@forEach
            // A failed removal is recorded as a warning in the state and does not stop the
            // remaining names. The saved record is not rolled back.
            runCatching {
                deleteStored(archive, file)
            }.onFailure {
                mutableState.value = mutableState.value.copy(
                    warnings = mutableState.value.warnings + "Не удалось удалить аудиофайл $name",
                )
            }
        }
    }

    suspend fun deleteReflection(meetingId: String, reflectionId: String, password: CharArray) = withContext(Dispatchers.IO) {
        mutex.withLock {
            verifyPasswordLocked(password)
            val meeting = meetingLocked(meetingId)
            check(!meeting.deleted)
            val reflection = requireNotNull(meeting.reflections.firstOrNull { it.id == reflectionId })
            saveMeetingLocked(meeting.copy(reflections = meeting.reflections.filterNot { it.id == reflectionId }))
            deleteAudioFiles(listOf(reflection.fileName))
            checkpointLocked()
        }
    }
}
