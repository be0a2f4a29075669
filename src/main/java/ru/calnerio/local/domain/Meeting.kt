/*
 * Models one client journal entry (a numbered meeting, a supervision or an observation) with its
 * content, reflections and sync bookkeeping, and derives its label and its live audio reflections.
 */
package ru.calnerio.local.domain

import java.time.LocalDate

/**
 * audioCount and createdAt take their defaults only at construction, so copy() keeps their old
 * values unless they are passed.
 */
data class Meeting(
    val id: String = newId(),
    val clientId: String,
    val number: Int = 0,
    val date: String = LocalDate.now().toString(),
    val title: String = "",
    val markdown: String = "",
    val reflections: List<Reflection> = emptyList(),
    val revision: Int = 1,
    val modifiedAt: String = now(),
    val syncStatus: SyncStatus = SyncStatus.LOCAL_ONLY,
    val deleted: Boolean = false,
    val contentLoaded: Boolean = true,
    val preview: String = "",
    val audioCount: Int = reflections.count { !it.audioDeleted },
    val syncHash: String = "",
    val pendingTranscriptionIds: List<String> = emptyList(),
    val obsoleteFields: Boolean = false,
    val photos: List<Photo> = emptyList(),
    val observation: Observation? = null,
    val supervision: Boolean = false,
    val timelineAnchorId: String? = null,
    val timelineAnchorDate: String = "",
    val periodLabel: String = "",
    val createdAt: String = modifiedAt,
    val sourceFingerprint: String = "",
) {
    val audioReflections: List<Reflection>
        get() = reflections.filter { !it.audioDeleted }

    // Any observation or supervision flag makes the entry a local journal entry rather than a
    // meeting.
    val isMeeting: Boolean
        get() = observation == null && !supervision

    val localJournalEntry: Boolean
        get() = !isMeeting

    val entryLabel: String
        get() = when {
            // Observation is checked first, so its label outranks both supervision and number.
            observation != null -> {
                when (observation.purpose) {
                    "summary" -> "Сводка истории"
                    else -> if (observation.external) "ИИ-заметка" else "ИИ-наблюдение"
                }
            }
            supervision -> "Супервизия"
            // Zero is the default number, so it marks an unnumbered meeting.
            number == 0 -> "Встреча без номера"
            else -> "Встреча № $number"
        }
}
