/*
 * Holds an immutable snapshot of one recording: its meeting and session, whether it is running,
 * paused or saving, elapsed time, any error and the saved reflection id.
 */
package ru.calnerio.local.audio

/**
 * completedFor returns false whenever session is null, even if sessionId is also null.
 */
data class RecordingState(
    val meetingId: String? = null,
    val active: Boolean = false,
    val paused: Boolean = false,
    val durationMs: Long = 0L,
    val saving: Boolean = false,
    val error: String? = null,
    val sessionId: String? = null,
    val savedReflectionId: String? = null,
) {
    /**
     * Запись указанной встречи и сессии завершена, сохранена без ошибки и уже имеет
     * `savedReflectionId`.
     */
    fun completedFor(meeting: String, session: String?): Boolean =
        session != null &&
            this.sessionId == session &&
            this.meetingId == meeting &&
            !active &&
            !saving &&
            error == null &&
            savedReflectionId != null
}
