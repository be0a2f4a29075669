package ru.calnerio.local

/** Forgets the device session (drops the enrolment). */
internal suspend fun lockForget(model: MemoViewModel) {
    // Only the device session is dropped; nothing else is cleared here.
    model.deviceSession.forget()
}
