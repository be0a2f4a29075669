package ru.calnerio.local

import android.app.Application
import android.net.Uri
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.storage.ShareFiles
import kotlin.text.Charsets

/** Writes the meeting's plain-text card to the chosen document; failures propagate to the caller. */
internal suspend fun exportTextWrite(model: MemoViewModel, uri: Uri, meeting: Meeting) {
    // openOutputStream may return null; requireNotNull turns that into an exception for the
    // caller, and use closes the stream regardless.
    model.getApplication<Application>().contentResolver.openOutputStream(uri, "w").use { stream ->
        requireNotNull(stream).write(ShareFiles.textContent(meeting).toByteArray(Charsets.UTF_8))
    }
}
