package ru.calnerio.local.storage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.MeetingText
import ru.calnerio.local.domain.Observation
import ru.calnerio.local.domain.TranscriptionStatus

class VaultRepository {
    private var store: ArchiveStore? = null
    private val mutableState = MutableStateFlow(VaultState())
    private val mutex = Mutex()

    suspend fun updateObservation(
        id: String,
        text: String?,
        update: (Observation) -> Observation
    ) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val meeting = meetingLocked(id)
            check(!meeting.deleted) { "Наблюдение удалено" }
            val observation = requireNotNull(meeting.observation)
            // Once the observation is COMPLETE, a call carrying text does nothing at all, so it
            // cannot overwrite editor text. A null text still applies the update.
            if (text == null || observation.status != TranscriptionStatus.COMPLETE) {
                val updated = meeting.copy(
                    markdown = text ?: meeting.markdown,
                    observation = update(observation)
                )
                saveMeetingLocked(updated)
                checkpointLocked()
            }
        }
    }

    suspend fun removeObsoleteMeetingFields() = withContext(Dispatchers.IO) {
        val snapshot = mutableState.value.snapshot
        val liveMeetings = snapshot.meetings
        val liveClientIds = snapshot.clients
            .filterNot { it.deleted }
            .map { it.id }
            .toSet()
        liveMeetings
            .filterNot { it.deleted }
            .filter { it.clientId in liveClientIds && (it.obsoleteFields || it.title.isNotBlank()) }
            .map { it.id }
            .forEach { id ->
                coroutineContext.ensureActive()
                mutex.withLock {
                    // The state may have changed since the candidates were collected, so check again under the lock.
                    val current = mutableState.value.snapshot.meetings.firstOrNull { it.id == id }
                    if (
                        current != null &&
                        !current.deleted &&
                        (current.obsoleteFields || current.title.isNotBlank()) &&
                        mutableState.value.snapshot.clients.any { !it.deleted && it.id == current.clientId }
                    ) {
                        saveMeetingLocked(meetingLocked(id).copy(title = "", obsoleteFields = false))
                        checkpointLocked()
                    }
                }
                // Yield between meetings so other lock waiters are not starved.
                yield()
            }
    }

    suspend fun saveMeetingFromEditor(meeting: Meeting, baseText: String): Meeting =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val currentDurable = mutableState.value.snapshot.meetings.firstOrNull { it.id == meeting.id }
                val current = currentDurable?.let { durable -> meetingLocked(durable.id) }
                check(current == null || !current.deleted) { "Встреча удалена" }
                // Editor saves are refused while an analysis is still running.
                check(current?.observation == null || current.observation.status == TranscriptionStatus.COMPLETE) {
                    "Дождитесь завершения анализа"
                }
                val mergedText = if (current == null) {
                    meeting.markdown
                } else {
                    // Three-way merge. baseText is what the editor started from, so concurrent
                    // changes to the stored markdown are kept.
                    MeetingText.mergeDraft(baseText, meeting.markdown, current.markdown)
                }
                val sourceObservation = current?.observation ?: meeting.observation
                val mergedObservation = when {
                    sourceObservation == null -> null
                    // For external observations, only the question may come from the editor. All
                    // other fields stay as stored.
                    sourceObservation.external -> {
                        val editorQuestion = meeting.observation?.question ?: sourceObservation.question
                        sourceObservation.copy(question = editorQuestion)
                    }
                    // If the merge changed the stored text, the observation is marked edited.
                    // originalAnswer is taken only on the first edit, so later saves keep the
                    // first stored answer.
                    current != null && current.markdown != mergedText -> sourceObservation.copy(
                        originalAnswer = if (sourceObservation.edited) sourceObservation.originalAnswer else current.markdown,
                        edited = true
                    )
                    else -> sourceObservation
                }
                // The title is always cleared, and editor reflections are always dropped in favour
                // of the stored ones.
                val merged = meeting.copy(
                    title = "",
                    markdown = mergedText,
                    reflections = current?.reflections ?: emptyList(),
                    photos = current?.photos ?: meeting.photos,
                    observation = mergedObservation,
                    supervision = current?.supervision ?: meeting.supervision
                )
                saveMeetingLocked(merged)
                checkpointLocked()
                // Returns the meeting as read back after saving, not the merged value.
                meetingLocked(meeting.id)
            }
        }

    suspend fun vaultFingerprint(): String = withContext(Dispatchers.IO) {
        // Holding the lock keeps the fingerprint from seeing a half-written save. It throws if no
        // store is set.
        mutex.withLock { fingerprint(requireNotNull(store)) }
    }
}
