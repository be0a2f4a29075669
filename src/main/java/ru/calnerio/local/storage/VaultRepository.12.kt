package ru.calnerio.local.storage

import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.calnerio.local.domain.ArchiveNames
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.MeetingText
import ru.calnerio.local.domain.Photo
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.domain.now

class VaultRepository {
    private val mutex = Mutex()

    private val mutableState = MutableStateFlow(VaultState())

    /**
     * Every mutation runs on the IO dispatcher while holding the mutex, and the *Locked helpers
     * rely on that lock already being held.
     */
    suspend fun completeTranscription(meetingId: String, reflectionId: String, text: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = meetingLocked(meetingId)
            check(!current.deleted)
            val reflection = requireNotNull(current.reflections.firstOrNull { it.id == reflectionId })
            // A repeated completion skips the append, so the text lands in the markdown only once,
            // but the checkpoint still runs.
            if (reflection.transcriptionStatus != TranscriptionStatus.COMPLETE) {
                // Blank text is accepted only when the audio is kept.
                require(reflection.keepAfterTranscription || text.isNotBlank()) { "Пустая расшифровка: аудио сохранено" }
                val nextMarkdown = MeetingText.append(current.markdown, text)
                val updatedReflections = current.reflections.map {
                    if (it.id == reflection.id) it.copy(
                        transcriptionStatus = TranscriptionStatus.COMPLETE,
                        keepAfterTranscription = !it.keepAfterTranscription
                    ) else it
                }
                saveMeetingLocked(current.copy(markdown = nextMarkdown, reflections = updatedReflections))
            }
            checkpointLocked()
            // Audio is deleted only after the checkpoint, so the file outlives any failed save of
            // its text.
            if (!reflection.keepAfterTranscription) deleteAudioFiles(listOf(reflection.fileName))
        }
    }

    suspend fun updatePhoto(meetingId: String, photoId: String, update: (Photo) -> Photo): Photo = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = meetingLocked(meetingId)
            check(!current.deleted)
            val photo = requireNotNull(current.photos.firstOrNull { it.id == photoId })
            val updated = update(photo)
            val photos = current.photos.map { if (it.id == photoId) updated else it }
            saveMeetingLocked(current.copy(photos = photos))
            checkpointLocked()
            updated
        }
    }

    suspend fun completePhotoOcr(meetingId: String, photoId: String, text: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = meetingLocked(meetingId)
            check(!current.deleted)
            val photo = requireNotNull(current.photos.firstOrNull { it.id == photoId })
            if (photo.ocrStatus != TranscriptionStatus.COMPLETE) {
                require(text.isNotBlank()) { "Пустой результат распознавания фото" }
                // The label uses the photo's 1-based position, so the third photo becomes "[Фото
                // 3]".
                val label = "[Фото ${current.photos.indexOf(photo) + 1}](calnerio-photo:${photo.id})"
                val markdown = MeetingText.append(current.markdown, "$label\n\n$text")
                val photos = current.photos.map {
                    if (it.id == photo.id) it.copy(ocrStatus = TranscriptionStatus.COMPLETE) else it
                }
                saveMeetingLocked(current.copy(markdown = markdown, photos = photos))
            }
            checkpointLocked()
        }
    }

    private fun saveMeetingLocked(meeting: Meeting) {
        require(meeting.contentLoaded) { "Сначала загрузите полный текст встречи" }
        if (!meeting.deleted) requireEntryCreation(meeting.id)
        val snapshot = mutableState.value.snapshot
        val client = requireNotNull(snapshot.clients.firstOrNull { it.id == meeting.clientId && !it.deleted }) {
            "Клиент не найден"
        }
        // A number of 0 means unnumbered, and 9999 is the highest allowed.
        require(meeting.number in 0..9999)
        require(!meeting.supervision || meeting.observation == null) { "Неверный тип записи" }
        require(meeting.isMeeting || meeting.number == 0) { "Служебные записи не нумеруются как встречи" }
        // This is used only to validate the date: a non-ISO value such as "2024-1-5" throws here.
        LocalDate.parse(meeting.date)
        // An unchanged id/client/number triple keeps its number even if another entry shares it
        val identity = snapshot.meetings.any {
            it.id == meeting.id && it.clientId == meeting.clientId && it.number == meeting.number
        }
        require(
            identity ||
                meeting.number == 0 ||
                snapshot.meetings.none { it.isMeeting && !it.deleted && it.id != meeting.id && it.clientId == meeting.clientId && it.number == meeting.number }
        ) {
            "Номер встречи уже занят. Для встреч без номера используйте 0"
        }
        val previous = snapshot.meetings.firstOrNull { it.id == meeting.id }
        // A new meeting starts at revision 1, and a stored revision of 4 becomes 5.
        val revision = (previous?.revision ?: 0) + 1
        val next = meeting.copy(
            title = "",
            revision = revision,
            updatedAt = now(),
            reflectionIds = meeting.reflections
                .filter {
                    // Only QUEUED and PROCESSING reflections stay in reflectionIds; any other
                    // status drops out.
                    it.transcriptionStatus == TranscriptionStatus.QUEUED ||
                        it.transcriptionStatus == TranscriptionStatus.PROCESSING
                }
                .map { it.id },
            dirty = false
        )
        // The commit runs before the state update, so a failed commit leaves the in-memory
        // snapshot unchanged.
        commit(next.id, ArchiveNames.meeting(client, next), RecordCodec.meeting(next))
        // The saved meeting moves to the end of the list.
        mutableState.value = mutableState.value.copy(
            snapshot = snapshot.copy(meetings = snapshot.meetings.filterNot { it.id == next.id } + next)
        )
    }

}
