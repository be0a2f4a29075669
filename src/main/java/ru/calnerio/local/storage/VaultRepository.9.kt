package ru.calnerio.local.storage

import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.calnerio.local.domain.ArchiveSnapshot
import ru.calnerio.local.domain.newId
import ru.calnerio.local.domain.now
import ru.calnerio.local.network.SyncPayload

class VaultRepository {
    private var key: ByteArray? = null
    private var store: ArchiveStore? = null
    internal val mutableState: MutableStateFlow<VaultState>
    internal val mutex: Mutex

    suspend fun backupBeforeSync() {
        withContext(Dispatchers.IO) {
            // backupLocked must run with the mutex held.
            mutex.withLock { backupLocked() }
        }
    }

    // Writes an encrypted backup of the current vault, verifies it reads back
    // identically, and keeps only the three newest backup files.
    private fun backupLocked(prepared: ArchiveSnapshot? = null) {
        markDirtyLocked()
        val store = requireNotNull(store)
        val snapshot = mutableState.value.snapshot
        val preparedClients = prepared?.clients.orEmpty().associateBy { it.id }
        val preparedMeetings = prepared?.meetings.orEmpty().associateBy { it.id }
        val clients = snapshot.clients.map { client ->
            if (client.contentLoaded) {
                client
            } else {
                // A prepared copy is reused only if its revision matches and its content is
                // loaded. Otherwise the record is reloaded from the store.
                preparedClients[client.id]
                    ?.takeIf { it.revision == client.revision && it.contentLoaded }
                    ?: clientLocked(client.id)
            }
        }
        val meetings = snapshot.meetings
            .filter { SyncPayload.syncEligible(it) }
            .map { meeting ->
                when {
                    meeting.contentLoaded -> meeting
                    // Meetings with audio never come from the prepared snapshot and are always
                    // reloaded.
                    meeting.audioCount == 0 ->
                        preparedMeetings[meeting.id]
                            ?.takeIf { it.revision == meeting.revision && it.contentLoaded }
                            ?: meetingLocked(meeting.id)
                    else -> meetingLocked(meeting.id)
                }
            }
        val backup = ArchiveSnapshot(clients, meetings)
        val json = JSONObject()
            .put("format", "CalneRioSyncBackup")
            .put("createdAt", now())
            .put("specialEntries", true)
            .put(
                "clients",
                JSONArray(backup.clients.map { Base64.getEncoder().encodeToString(RecordCodec.client(it)) })
            )
            .put(
                "meetings",
                JSONArray(backup.meetings.map { Base64.getEncoder().encodeToString(RecordCodec.meeting(it)) })
            )
        // The UTC timestamp has fixed-width fields, so sorting names by string matches creation
        // order. The random suffix keeps names unique within one millisecond, e.g.
        // "calnerio-sync-backup-20240101-120000123-ab12cd34.enc".
        val name = "calnerio-sync-backup-" +
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS").withZone(ZoneOffset.UTC).format(Instant.now()) +
            "-" + newId().take(8) + ".enc"
        val plain = json.toString().toByteArray(Charsets.UTF_8)
        val encrypted = VaultCrypto.encrypt(plain, requireNotNull(key))
        // A mismatch throws here, before pruning, so older backups are never deleted after a
        // backup that fails to read back.
        store.read(store.create(name) { it.write(encrypted) }).use { stream ->
            check(MessageDigest.isEqual(plain, VaultCrypto.decrypt(stream.readBytes(), requireNotNull(key))))
        }
        plain.fill(0)
        store.list()
            .filter { it.name.startsWith("calnerio-sync-backup-") && it.name.endsWith(".enc") }
            .sortedByDescending { it.name }
            .drop(3)
            .forEach { file ->
                runCatching { deleteStored(store, file) }
            }
    }
}
