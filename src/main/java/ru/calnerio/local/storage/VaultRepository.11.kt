package ru.calnerio.local.storage

import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.calnerio.local.domain.ArchiveNames
import ru.calnerio.local.domain.ArchiveSnapshot
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.Reflection
import ru.calnerio.local.domain.now
import ru.calnerio.local.network.SyncPayload

class VaultRepository {
    private val mutex = Mutex()

    private val mutableState = MutableStateFlow(VaultState.initial())

    private var key: ByteArray? = null

    private var store: ArchiveStore? = null

    suspend fun restoreSyncBackup(): Unit =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val store = this@VaultRepository.store ?: throw IllegalArgumentException("Required value was null.")
                val backup =
                    store.list()
                        .filter { it.name.startsWith("calnerio-sync-backup-") && it.name.endsWith(".enc") }
                        .maxByOrNull { it.name }
                        ?: throw IllegalArgumentException("Локальной копии перед синхронизацией пока нет")
                val encrypted = store.read(backup).use { it.readBytes() }
                val key = this@VaultRepository.key ?: throw IllegalArgumentException("Required value was null.")
                val payload = JSONObject(String(VaultCrypto.decrypt(encrypted, key), Charsets.UTF_8))
                require(payload.getString("format") == "CalneRioSyncBackup")
                val clients = payload.getJSONArray("clients")
                // A backup without this flag reads as false, so scope falls back to plain
                // meetings.
                val specialEntries = payload.optBoolean("specialEntries")
                val meetings = payload.getJSONArray("meetings")
                val clientTombstones =
                    (0 until clients.length()).map {
                        RecordCodec.readClient(Base64.getDecoder().decode(clients.getString(it)))
                    }
                // Backup meetings outside the current scope are dropped and never written back.
                val meetingTombstones =
                    (0 until meetings.length())
                        .map { RecordCodec.readMeeting(Base64.getDecoder().decode(meetings.getString(it))) }
                        .filter { restoredItemInScope(specialEntries, it) }
                // The previous state is read before backupLocked and before any commit, so merging
                // compares against records as they were before the restore.
                val previous = hydrateLocked()
                backupLocked()
                val restoredClients =
                    clientTombstones
                        // Local records missing from the backup are kept as blanked deletions.
                        + previous.clients
                            .filter { client -> clientTombstones.none { it.id == client.id } }
                            .map { it.copy(name = "", notes = "", deleted = true) }
                val restoredMeetings =
                    meetingTombstones + previous.meetings
                        .filter { meeting ->
                            restoredItemInScope(specialEntries, meeting) && meetingTombstones.none { it.id == meeting.id }
                        }
                        .map { it.copy(title = "", notes = "", deleted = true) }
                // Each restored record gets one more than its local revision, so it supersedes the
                // local copy; for example, 4 becomes 5, and a record with no local copy gets 1.
                val imported =
                    restoredClients.map { client ->
                        val current = previous.clients.firstOrNull { it.id == client.id }
                        client.copy(
                            revision = (current?.revision ?: 0) + 1,
                            updatedAt = now(),
                        )
                    }
                val importedMeetings =
                    restoredMeetings.map { meeting ->
                        val current = previous.meetings.firstOrNull { it.id == meeting.id }
                        meeting.copy(
                            revision = (current?.revision ?: 0) + 1,
                            updatedAt = now(),
                            photos = current?.photos ?: meeting.photos,
                            reflections = current?.reflections ?: meeting.reflections,
                        )
                    }
                // Clients are committed first because each meeting's archive name is built from
                // its client.
                imported.forEach { commit(it.id, ArchiveNames.client(it), RecordCodec.client(it)) }
                importedMeetings.forEach { meeting ->
                    val client = imported.first { it.id == meeting.clientId }
                    commit(meeting.id, ArchiveNames.meeting(client, meeting), RecordCodec.meeting(meeting))
                }
                val current = mutableState.value
                    // Meetings outside the backup's scope are kept unchanged.
                    val preservedMeetings = previous.meetings.filterNot { restoredItemInScope(specialEntries, it) }
                mutableState.value =
                    current.copy(
                        snapshot =
                            ArchiveSnapshot(
                                imported,
                                importedMeetings + preservedMeetings,
                            ),
                    )
                checkpointLocked()
            }
        }

    suspend fun updateReflection(
        meetingId: String,
        reflectionId: String,
        update: (Reflection) -> Reflection,
    ): Reflection =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val meeting = meetingLocked(meetingId)
                check(!meeting.deleted)
                val old =
                    meeting.reflections.firstOrNull { it.id == reflectionId } ?: throw IllegalArgumentException("Required value was null.")
                // Runs while the lock is held; if it throws, nothing is saved.
                val updated = update(old)
                saveMeetingLocked(
                    meeting.copy(
                        reflections =
                            meeting.reflections.map {
                                // Every reflection with this id is replaced by the same updated
                                // value.
                                if (it.id == reflectionId) updated else it
                            },
                    ),
                )
                checkpointLocked()
                updated
            }
        }

    private fun restoredItemInScope(
        specialEntries: Boolean,
        item: Meeting,
    ): Boolean = if (specialEntries) SyncPayload.syncEligible(item) else item.isMeeting

}
