package ru.calnerio.local.storage

import kotlinx.coroutines.sync.withLock

import ru.calnerio.local.diagnostics.DiagnosticSpan
import ru.calnerio.local.diagnostics.LogMetric

internal suspend fun VaultRepository.resumeSession(
    span: DiagnosticSpan,
    demo: Boolean,
    store: ArchiveStore,
    session: DeviceSession,
    location: String,
) {
    mutex.withLock {
        check(!mutableState.value.opened)
        if (!demo) workingFolderAccess?.requireOpen(fingerprint(store))
        val key = session.restore(location, demo, fingerprint(store))
        try {
            loadLocked(store, key, demo)
            span.metric(LogMetric.CLIENTS, mutableState.value.snapshot.clients.size)
            span.metric(LogMetric.MEETINGS, mutableState.value.snapshot.meetings.size)
        } catch (error: Exception) {
            // A key restored for a failed load is wiped before rethrowing.
            key.fill(0)
            throw error
        }
        // Only a successfully loaded folder is remembered.
        if (!demo) workingFolderAccess?.remember(headerFingerprint, store.cacheIdentity)
    }
}
