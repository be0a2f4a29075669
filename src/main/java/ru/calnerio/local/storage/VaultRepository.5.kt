package ru.calnerio.local.storage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.calnerio.local.domain.ArchiveSnapshot
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.network.RemoteRecord
import ru.calnerio.local.network.SyncPayload

class VaultRepository {
    private var store: ArchiveStore? = null
    private var key: ByteArray? = null
    private val mutex = Mutex()
    private val mutableState: MutableStateFlow<VaultState> = MutableStateFlow(
        VaultState(snapshot = ArchiveSnapshot(emptyList(), emptyList())),
    )

    suspend fun loadClient(id: String): Client = withContext(Dispatchers.IO) {
        // Methods ending in Locked expect mutex to be held.
        mutex.withLock {
            clientLocked(id)
        }
    }

    suspend fun loadMeeting(id: String): Meeting = withContext(Dispatchers.IO) {
        mutex.withLock {
            meetingLocked(id)
        }
    }

    private val versions: MutableMap<String, List<StoredFile>> = mutableMapOf()

    /**
     * Caller must hold mutex; the snapshot is read and replaced without further locking.
     */
    private fun hydrateLocked(): ArchiveSnapshot {
        val snapshot = mutableState.value.snapshot
        val total = snapshot.clients.size + snapshot.meetings.size
        val clients = snapshot.clients.mapIndexed { index, client ->
            reportProgress("Подготовка клиентов", index, total)
            if (client.contentLoaded) {
                client
            } else {
                val bytes = hydrateLockedBytes(client.id)
                val hydrated = try {
                    RecordCodec.readClient(bytes)
                } finally {
                    // Wipe the decrypted plaintext even when parsing throws, so it does not stay
                    // in memory.
                    bytes.fill(0)
                }
                // The stored record must be the same record and revision as the index entry;
                // otherwise this throws IllegalStateException and nothing is published.
                check(hydrated.id == client.id && hydrated.revision == client.revision)
                hydrated
            }
        }
        val meetings = snapshot.meetings.mapIndexed { index, meeting ->
            reportProgress("Подготовка текстов", snapshot.clients.size + index, total)
            if (meeting.contentLoaded) {
                meeting
            } else {
                val bytes = hydrateLockedBytes(meeting.id)
                val hydrated = try {
                    RecordCodec.readMeeting(bytes)
                } finally {
                    bytes.fill(0)
                }
                check(hydrated.id == meeting.id && hydrated.revision == meeting.revision)
                hydrated
            }
        }
        val result = ArchiveSnapshot(clients, meetings)
        // Publishes the hydrated snapshot so later calls return these records as already loaded.
        mutableState.value = mutableState.value.copy(snapshot = result)
        return result
    }

    // Reads and decrypts the newest stored version of a record.
    private fun hydrateLockedBytes(recordId: String): ByteArray {
        // Throws IllegalArgumentException until a store has been set.
        val sourceStore: ArchiveStore = store ?: throw IllegalArgumentException("Required value was null.")
        val file = versions[recordId]
            ?.maxByOrNull { recordRevision(it.name) }
            ?: throw IllegalArgumentException("Required value was null.")
        val encryptedBytes = sourceStore.read(file).use { it.readBytes() }
        val currentKey = key ?: throw IllegalArgumentException("Required value was null.")
        val bytes = VaultCrypto.decrypt(encryptedBytes, currentKey)
        return bytes
    }

    suspend fun fullSnapshot(): ArchiveSnapshot = withContext(Dispatchers.IO) {
        mutex.withLock {
            hydrateLocked()
        }
    }

    /**
     * Builds the complete snapshot used by synchronization. Records whose stored
     * hash matches the baseline take their text from the baseline; the others are
     * read from the store. If any record has no stored hash, the whole archive is
     * hydrated and cached instead.
     */
    suspend fun syncSnapshot(baseline: List<RemoteRecord>): ArchiveSnapshot =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val baselineByKey = baseline.associateBy { it.key }
                val current = mutableState.value.snapshot
                // Only client entries and entries with isMeeting set count here; other meeting
                // entries never force full hydration.
                val hasPending = current.clients.any {
                    !it.contentLoaded && it.syncHash.isEmpty()
                } || current.meetings.any {
                    it.isMeeting &&
                        !it.contentLoaded &&
                        it.syncHash.isEmpty()
                }

                if (hasPending) {
                    // Without a hash the baseline cannot be matched, so read everything.
                    val hydrated = hydrateLocked()
                    cacheSafelyLocked()
                    hydrated
                } else {
                    val clients = current.clients.map { client ->
                        val remote = baselineByKey["client:${client.id}"]?.data
                        if (client.contentLoaded) {
                            client
                        } else if (remote != null && client.syncHash == SyncPayload.hash(remote)) {
                            client.copy(
                                description = remote.getString("description"),
                                contentLoaded = true,
                                syncHash = "",
                            )
                        } else {
                            clientLocked(client.id)
                        }
                    }
                    val meetings = current.meetings.map { meeting ->
                        val kind = if (meeting.isMeeting) "meeting" else "special"
                        val remote = baselineByKey["$kind:${meeting.id}"]?.data
                        // Entries not eligible for sync are returned as they are, possibly without
                        // content.
                        if (!SyncPayload.syncEligible(meeting) ||
                            meeting.contentLoaded
                        ) {
                            meeting
                        } else if (remote != null && meeting.syncHash == SyncPayload.hash(remote)) {
                            if (meeting.isMeeting) {
                                meeting.copy(
                                    markdown = remote.getString("markdown"),
                                    contentLoaded = true,
                                    syncHash = "",
                                )
                            } else {
                                val base = SyncPayload.readSpecial(remote, meeting)
                                // Keep the local revision and modification time; only the content
                                // comes from the baseline.
                                base.copy(
                                    revision = meeting.revision,
                                    modifiedAt = meeting.modifiedAt,
                                    contentLoaded = true,
                                    syncHash = "",
                                )
                            }
                        } else {
                            meetingLocked(meeting.id)
                        }
                    }
                    // This result is not written back to mutableState, unlike the full hydration
                    // branch.
                    ArchiveSnapshot(clients, meetings)
                }
            }
        }

}
