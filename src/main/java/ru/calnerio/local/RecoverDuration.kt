package ru.calnerio.local

import ru.calnerio.local.audio.PendingAudio
import ru.calnerio.local.audio.RecordingService

/** Duration of a recovered recording, read from its audio file. */
internal suspend fun recoverDuration(item: PendingAudio): Long =
    RecordingService.recoveredDuration(item.file)
