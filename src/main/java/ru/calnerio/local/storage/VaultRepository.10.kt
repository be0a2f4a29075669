package ru.calnerio.local.storage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.calnerio.local.domain.ArchiveNames
import ru.calnerio.local.domain.ArchiveSnapshot
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.SyncStatus
import ru.calnerio.local.domain.now
import ru.calnerio.local.network.RemoteRecord
import ru.calnerio.local.network.SyncPayload

class VaultRepository {
    private val mutableState: MutableStateFlow<VaultState>
    private val mutex = Mutex()

    /**
     * Applies remote records under the mutex on the IO dispatcher. When expected is non-null, any
     * record whose local revision differs from that snapshot aborts the whole call before anything
     * is written.
     */
    suspend fun applyRemote(records: List<RemoteRecord>, backup: Boolean, expected: ArchiveSnapshot?) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // A record whose local revision moved away from the expected snapshot was edited during sync.
                if (expected != null) {
                    val current = mutableState.value.snapshot
                    for (record in records) {
                        val id = record.data.getString("id")
                        val expectedRevision = if (record.kind == "client") {
                            expected.clients.firstOrNull { it.id == id }?.revision
                        } else {
                            expected.meetings.firstOrNull { it.id == id }?.revision
                        }
                        val currentRevision = if (record.kind == "client") {
                            current.clients.firstOrNull { it.id == id }?.revision
                        } else {
                            current.meetings.firstOrNull { it.id == id }?.revision
                        }
                        // A record absent both from the snapshot and from the current state gives
                        // null on both sides, so a brand-new record passes.
                        if (expectedRevision != currentRevision) throw LocalChangesDuringSync()
                    }
                }
                // The backup is taken after the revision check and before any commit.
                if (backup) backupLocked(expected)
                val base = mutableState.value.snapshot
                val clients = base.clients.associateBy { it.id }.toMutableMap()
                val meetings = base.meetings.associateBy { it.id }.toMutableMap()
                // Client numbers must stay unique among live clients once the remote ones are applied.
                val numbers = base.clients.filterNot { it.deleted }.associate { it.number to it.id }.toMutableMap()
                // Freeing every incoming client's current number first lets a batch swap numbers.
                // For example, A=1 and B=2 arriving as A=2 and B=1 does not conflict.
                for (record in records.filter { it.kind == "client" }) {
                    numbers.entries.removeAll { it.value == record.data.getString("id") }
                }
                // Deleted incoming clients release their number and claim none. Two live incoming
                // clients with the same number fail here.
                for (record in records.filter { it.kind == "client" && !it.data.getBoolean("deleted") }) {
                    val number = record.data.getInt("number")
                    val id = record.data.getString("id")
                    // This check runs before the try, so a conflict throws without committing or
                    // publishing anything.
                    require(numbers[number] == null || numbers[number] == id) {
                        "\u041a\u043e\u0434 \u043a\u043b\u0438\u0435\u043d\u0442\u0430 $number \u0437\u0430\u043d\u044f\u0442 \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u043e\u0439 \u043a\u0430\u0440\u0442\u043e\u0447\u043a\u043e\u0439. \u0418\u0437\u043c\u0435\u043d\u0438\u0442\u0435 \u0435\u0451 \u043a\u043e\u0434 \u043f\u0435\u0440\u0435\u0434 \u0438\u043c\u043f\u043e\u0440\u0442\u043e\u043c."
                    }
                    numbers[number] = id
                }
                var saved = 0
                try {
                    // Clients are stored before meetings so the client lookup below also finds
                    // clients created in this batch.
                    for (record in records.filter { it.kind == "client" }) {
                        // Cancellation is checked between records. Records already committed stay
                        // committed and are published in finally.
                        ensureActive()
                        // The total counts every record, including kinds neither loop handles, so
                        // saved may stay below it.
                        reportProgress("\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u043a\u043b\u0438\u0435\u043d\u0442\u043e\u0432", saved, records.size)
                        val data = record.data
                        val id = data.getString("id")
                        val previous = clients[id]
                        val client = Client(
                            id,
                            data.getInt("number"),
                            data.getString("name"),
                            data.getString("description"),
                            (previous?.revision ?: 0) + 1,
                            now(),
                            data.getBoolean("deleted"),
                            createdAt = previous?.createdAt ?: now(),
                        )
                        // A number out of range stops the batch part-way, after earlier records
                        // were committed.
                        require(client.number in 1..9999)
                        commit(id, ArchiveNames.client(client), RecordCodec.client(client))
                        clients[id] = client
                        saved++
                    }
                    for (record in records.filter { it.kind in listOf("meeting", "special") }) {
                        ensureActive()
                        reportProgress("\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u0432\u0441\u0442\u0440\u0435\u0447", saved, records.size)
                        val data = record.data
                        val id = data.getString("id")
                        // The stored meeting is loaded only when it is known locally, so its
                        // reflections and photos carry over.
                        val previous = if (meetings[id] != null) meetingLocked(id) else null
                        val meeting = if (record.kind == "special") {
                            SyncPayload.readSpecial(data, previous)
                        } else {
                            Meeting(
                                id,
                                data.getString("clientId"),
                                data.getInt("number"),
                                data.getString("date"),
                                "",
                                data.getString("markdown"),
                                previous?.reflections ?: emptyList(),
                                (previous?.revision ?: 0) + 1,
                                now(),
                                SyncStatus.SYNCED,
                                data.getBoolean("deleted"),
                                photos = previous?.photos ?: emptyList(),
                            )
                        }
                        // Meetings accept 0, while clients start at 1.
                        require(meeting.number in 0..9999)
                        val client = requireNotNull(clients[meeting.clientId]) {
                            "\u0421\u0430\u0439\u0442 \u0432\u0435\u0440\u043d\u0443\u043b \u0432\u0441\u0442\u0440\u0435\u0447\u0443 \u0431\u0435\u0437 \u043a\u043b\u0438\u0435\u043d\u0442\u0430"
                        }
                        commit(id, ArchiveNames.meeting(client, meeting), RecordCodec.meeting(meeting))
                        meetings[id] = meeting
                        saved++
                    }
                    // Meetings of clients whose number changed are rewritten so their archive names follow the new number.
                    val incoming = records.filter { it.kind in listOf("meeting", "special") }
                        .map { it.data.getString("id") }
                        .toSet()
                    // Compared against base, so clients new in this batch never count as
                    // renumbered.
                    val renumbered = clients.values
                        .filter { client -> base.clients.any { it.id == client.id && it.number != client.number } }
                        .map { it.id }
                        .toSet()
                    // Incoming meetings were already named from the updated client above, and
                    // deleted ones are left as they are.
                    for (meeting in meetings.values.filter { !it.deleted && it.clientId in renumbered && it.id !in incoming }) {
                        val moved = meetingLocked(meeting.id).copy(revision = meeting.revision + 1, updatedAt = now())
                        commit(
                            moved.id,
                            ArchiveNames.meeting(clients.getValue(moved.clientId), moved),
                            RecordCodec.meeting(moved),
                        )
                        meetings[moved.id] = moved
                    }
                } finally {
                    // Publish whatever was stored, even when the import stopped part-way.
                    mutableState.value = mutableState.value.copy(
                        snapshot = ArchiveSnapshot(clients.values.toList(), meetings.values.toList()),
                    )
                    reportProgress("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043a\u0430\u0442\u0430\u043b\u043e\u0433\u0430", saved, records.size)
                    // Also runs on cancellation or failure inside the try.
                    checkpointLocked()
                }
            }
        }
    }
}
