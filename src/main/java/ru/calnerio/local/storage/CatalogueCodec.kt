/*
 * Turns an archive snapshot into a JSON catalogue and back, so entities can be listed without
 * reading their encrypted record files. `encode` first strips each client and meeting down to
 * summary fields with `summarize`. It then writes a manifest of every record file's name, size and
 * modification time, along with each entity's file names. `decode` rejects the catalogue unless
 * that manifest still matches the stored record files exactly. It returns summary entities with
 * `contentLoaded` false, plus each entity's files keyed by id.
 */
package ru.calnerio.local.storage

import org.json.JSONArray
import org.json.JSONObject
import ru.calnerio.local.domain.ArchiveSnapshot
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.JournalPresentation
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.ObservationSelection
import ru.calnerio.local.domain.SyncStatus
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.network.SyncPayload

object CatalogueCodec {
    /**
     * Record files are recognised only by these two suffixes; the manifest and the file checks in
     * `decode` consider no other names.
     */
    fun isRecord(name: String): Boolean =
        name.endsWith(".client.enc") || name.endsWith(".md.enc")

    fun isIndex(name: String): Boolean =
        name.startsWith("calnerio-index-r") && name.endsWith(".enc")

    /**
     * "calnerio-index-r12-x.enc" gives 12. A name without a number after the prefix gives 0.
     */
    fun revision(name: String): Long =
        name.substringAfter("calnerio-index-r").substringBefore('-').toLongOrNull() ?: 0L

    /**
     * When content is loaded, the preview (capped at 301 characters) and the sync hash are
     * computed from the full client before its description is cleared. An already summarized
     * client keeps its earlier values, so calling this twice gives the same result.
     */
    fun summarize(c: Client): Client {
        val preview = if (c.contentLoaded) JournalPresentation.plainPreview(c.description).take(301) else c.preview
        return c.copy(
            description = "",
            contentLoaded = false,
            syncHash = if (c.contentLoaded) SyncPayload.hash(SyncPayload.client(c)) else c.syncHash,
            preview = preview,
            previewAvailable = c.contentLoaded || c.previewAvailable
        )
    }

    fun summarize(m: Meeting): Meeting {
        // The fingerprint must be taken from the full meeting here, because the copy below empties
        // the fields it could depend on.
        val fingerprint = if (m.contentLoaded) ObservationSelection.fingerprint(m) else m.sourceFingerprint
        // The observation is kept but trimmed: the question is cut to 500 characters and its
        // materials, sources, comment and original answer are dropped.
        val observation = m.observation?.copy(
            question = m.observation.question.take(500),
            materials = "",
            sources = emptyList(),
            comment = "",
            originalAnswer = ""
        )
        return m.copy(
            title = "",
            markdown = "",
            reflections = emptyList(),
            contentLoaded = false,
            preview = if (m.contentLoaded) JournalPresentation.plainPreview(m.markdown).take(301) else m.preview,
            audioCount = if (m.contentLoaded) m.audioReflections.size else m.audioCount,
            syncHash = if (m.contentLoaded) SyncPayload.hash(SyncPayload.record(m)) else m.syncHash,
            pendingTranscriptionIds = if (m.contentLoaded)
                m.reflections.filter { value ->
                    value.transcriptionStatus == TranscriptionStatus.QUEUED ||
                        value.transcriptionStatus == TranscriptionStatus.PROCESSING
                }.map { value -> value.id } else m.pendingTranscriptionIds,
            observation = observation,
            sourceFingerprint = fingerprint
        )
    }

    fun encode(snapshot: ArchiveSnapshot, files: Map<String, List<StoredFile>>): ByteArray {
        // Files shared by several entities appear once in the manifest because of `distinctBy` on
        // the name. Size and modification time are stored so `decode` can detect a record file
        // that changed after the catalogue was written.
        val records = files.values.flatten().filter { isRecord(it.name) }.distinctBy { it.name }
        val manifest = records.map {
            JSONObject().put("name", it.name).put("size", it.size).put("modified", it.modified)
        }
        // An id with no entry in `files` is written with an empty file list, which `register` in
        // `decode` refuses.
        val clients = snapshot.clients.map { client ->
            val summary = summarize(client)
            JSONObject().put("id", summary.id).put("number", summary.number).put("name", summary.name)
                .put("revision", summary.revision).put("modifiedAt", summary.modifiedAt).put("deleted", summary.deleted)
                .put("files", JSONArray(files[summary.id].orEmpty().map { it.name })).put("syncHash", summary.syncHash)
                .put("createdAt", summary.createdAt)
                .put("previewAvailable", summary.previewAvailable)
                .put("preview", summary.preview)
        }
        val meetings = snapshot.meetings.map { source ->
            val item = summarize(source)
            JSONObject().put("id", item.id).put("clientId", item.clientId).put("number", item.number)
                .put("date", item.date).put("createdAt", item.createdAt).put("sourceFingerprint", item.sourceFingerprint)
                .put("observation", item.observation?.let { RecordCodec.observation(it, true) })
                .put("supervision", item.supervision)
                .put("timelineAnchorId", item.timelineAnchorId)
                .put("timelineAnchorDate", item.timelineAnchorDate)
                .put("periodLabel", item.periodLabel)
                .put("photos", RecordCodec.photos(item.photos))
                .put("preview", item.preview)
                .put("audioCount", item.audioCount).put("revision", item.revision)
                .put("pendingTranscriptionIds", JSONArray(item.pendingTranscriptionIds))
                .put(
                    "obsoleteFields",
                    item.obsoleteFields || source.title.isNotBlank()
                )
                .put("modifiedAt", item.modifiedAt).put("deleted", item.deleted).put("syncStatus", item.syncStatus.name)
                .put("files", JSONArray(files[item.id].orEmpty().map { it.name })).put("syncHash", item.syncHash)
        }
        // `decode` requires this exact format name and version 1.
        val json = JSONObject()
            .put("format", "CalneRioCatalogue").put("version", 1)
            .put("manifest", JSONArray(manifest)).put("clients", JSONArray(clients))
            .put("meetings", JSONArray(meetings)).toString()
        return json.toByteArray()
    }

    /**
     * Any mismatch throws `IllegalArgumentException` through `require` or `requireNotNull`,
     * including malformed entries and unknown names. The JSON getters throw on missing keys.
     */
    fun decode(bytes: ByteArray, entries: List<StoredFile>): Loaded {
        val json = JSONObject(String(bytes))
        require(json.getString("format") == "CalneRioCatalogue" && json.getInt("version") == 1)
        // If several entries share a name, `associateBy` keeps the last one.
        val live = entries.filter { isRecord(it.name) }.associateBy { it.name }
        val manifest = json.getJSONArray("manifest")
        // Equal counts, unique manifest names and each name being present in `live` together mean
        // the manifest names are exactly the live record names.
        require(manifest.length() == live.size) { "Каталог изменился" }
        val manifestNames = mutableSetOf<String>()
        for (index in 0 until manifest.length()) {
            val item = manifest.getJSONObject(index)
            val name = item.getString("name")
            require(manifestNames.add(name))
            val stored = requireNotNull(live[name])
            // For example, a record stored with size 2048 but listed as 2040 fails here.
            require(stored.size == item.getLong("size") && stored.modified == item.getLong("modified")) { "Файл изменился" }
        }
        val filesById = mutableMapOf<String, List<StoredFile>>()
        // Each entity must list at least one file, every file must be known, and ids must be unique.
        fun register(item: JSONObject) {
            val names = item.getJSONArray("files")
            require(names.length() > 0)
            val entityId = item.getString("id")
            require(!filesById.containsKey(entityId))
            // The list follows the order of names in the catalogue, and every name must be a live
            // record file.
            filesById[entityId] = (0 until names.length()).map { requireNotNull(live[names.getString(it)]) }
        }
        val clients = json.getJSONArray("clients").let { array ->
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index); register(item)
                Client(
                    item.getString("id"), item.getInt("number"), item.getString("name"),
                    revision = item.getInt("revision"), modifiedAt = item.getString("modifiedAt"),
                    deleted = item.getBoolean("deleted"),
                    contentLoaded = false, syncHash = item.optString("syncHash"),
                    createdAt = item.optString("createdAt", item.getString("modifiedAt")),
                    preview = item.optString("preview"),
                    previewAvailable = item.optBoolean("previewAvailable", item.has("preview"))
                )
            }
        }
        val meetings = json.getJSONArray("meetings").let { array ->
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index); register(item)
                Meeting(
                    item.getString("id"), item.getString("clientId"), item.getInt("number"), item.getString("date"),
                    revision = item.getInt("revision"), modifiedAt = item.getString("modifiedAt"),
                    syncStatus = SyncStatus.valueOf(item.getString("syncStatus")), deleted = item.getBoolean("deleted"),
                    contentLoaded = false, preview = item.getString("preview"), audioCount = item.getInt("audioCount"),
                    syncHash = item.optString("syncHash"),
                    pendingTranscriptionIds = item.optJSONArray("pendingTranscriptionIds")?.let {
                        (0 until it.length()).map { value -> it.getString(value) }
                    }.orEmpty(),
                    obsoleteFields = item.optBoolean("obsoleteFields") ||
                        item.optString("title").isNotBlank() ||
                        (!item.has("pendingTranscriptionIds") && item.getInt("audioCount") > 0),
                    photos = RecordCodec.readPhotos(item.optJSONArray("photos")),
                    observation = RecordCodec.readObservation(item.optJSONObject("observation")),
                    supervision = item.optBoolean("supervision"),
                    timelineAnchorId = if (item.isNull("timelineAnchorId")) null else item.getString("timelineAnchorId"),
                    timelineAnchorDate = item.optString("timelineAnchorDate"),
                    periodLabel = item.optString("periodLabel"),
                    createdAt = item.optString("createdAt", item.getString("modifiedAt")),
                    sourceFingerprint = item.optString("sourceFingerprint")
                )
            }
        }
        val usedNames = filesById.values.flatten().map { it.name }
        // Every live record file must be claimed by at least one entity; an unreferenced record
        // makes the catalogue invalid.
        require(usedNames.toSet() == live.keys)
        return Loaded(ArchiveSnapshot(clients, meetings), filesById)
    }

    /**
     * `files` maps each client or meeting id to its non-empty list of stored record files.
     */
    data class Loaded(val snapshot: ArchiveSnapshot, val files: Map<String, List<StoredFile>>)
}
