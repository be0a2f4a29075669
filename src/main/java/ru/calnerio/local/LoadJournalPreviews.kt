package ru.calnerio.local

import ru.calnerio.local.domain.Meeting
import java.util.concurrent.CancellationException

/**
 * Loads each of the [needed] meetings so their journal-preview text is available.
 * The first failure stops the loop and is surfaced as the standard error.
 */
internal suspend fun loadJournalPreviews(model: MemoViewModel, needed: List<Meeting>) {
    try {
        needed.forEach { meeting ->
            model.repository.loadMeeting(meeting.id)
        }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown before the generic catch, so a cancelled load ends the
        // coroutine instead of being reported as an error.
        throw cause
    } catch (cause: Exception) {
        model.error = cause.message ?: "Не удалось загрузить превью"
    }
}
