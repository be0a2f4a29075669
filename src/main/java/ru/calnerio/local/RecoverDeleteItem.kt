package ru.calnerio.local

import ru.calnerio.local.audio.PendingAudio

/**
 * Deletes a pending recording's audio file and its marker; returns whether the
 * marker was deleted.
 */
internal suspend fun recoverDeleteItem(item: PendingAudio): Boolean {
    // This delete's result is ignored; only the marker's deletion decides the returned value.
    item.file.delete()
    return item.marker.delete()
}
