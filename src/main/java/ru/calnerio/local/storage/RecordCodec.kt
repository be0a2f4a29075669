/*
 * Converts clients and meetings between domain objects and stored bytes using org.json, together
 * with the photos, reflections and AI observations nested inside meetings. Client records are
 * indented JSON, while meeting records are a compact JSON header between "---" lines followed by
 * the meeting markdown. Both start from the header built by base, whose schemaVersion the readers
 * check before they decode anything else. Writers reject objects whose content is not loaded, and
 * readers supply defaults for keys that older records lack.
 */
package ru.calnerio.local.storage

import org.json.JSONArray
import org.json.JSONObject
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.Observation
import ru.calnerio.local.domain.ObservationSource
import ru.calnerio.local.domain.Photo
import ru.calnerio.local.domain.Reflection
import ru.calnerio.local.domain.SyncStatus
import ru.calnerio.local.domain.TranscriptionStatus

object RecordCodec {
    /**
     * With summary set, materials, comment and originalAnswer are written as empty strings and
     * sources as an empty array, so the keys stay present but the bulk text is dropped.
     */
    fun observation(o: Observation, summary: Boolean = false) = JSONObject().put("question", o.question)
        .put("materials", if (summary) "" else o.materials).put("createdAt", o.createdAt)
        .put("operationId", o.operationId).put("status", o.status.name).put("version", o.version)
        .put("maxMinor", o.maxMinor).put("estimateCredits", o.estimateCredits)
        .put("maxCredits", o.maxCredits).put("model", o.model).put("chargedCredits", o.chargedCredits)
        .put("comment", if (summary) "" else o.comment).put("error", o.error).put("external", o.external)
        .put("originalAnswer", if (summary) "" else o.originalAnswer).put("edited", o.edited)
        .put("purpose", o.purpose)
        .put("sources", JSONArray((if (summary) emptyList() else o.sources).map {
            JSONObject().put("id", it.id).put("label", it.label).put("revision", it.revision)
                .put("modifiedAt", it.modifiedAt).put("ai", it.ai).put("fingerprint", it.fingerprint)
        }))

    /**
     * A null object gives null. A missing "sources" array or an unknown status name throws, and a
     * record without "purpose" reads back as "analysis".
     */
    fun readObservation(j: JSONObject?) = j?.let {
        val sources = it.getJSONArray("sources")
        // Keys read with getString or getLong are required and throw when absent, while the
        // optString and optBoolean keys fall back to "" or false.
        Observation(it.getString("question"), it.getString("materials"),
            (0 until sources.length()).map { i -> val s = sources.getJSONObject(i); ObservationSource(s.getString("id"), s.getString("label"), s.getInt("revision"), s.getString("modifiedAt"), s.getBoolean("ai"), s.optString("fingerprint")) },
            it.getString("createdAt"), it.getString("operationId"), TranscriptionStatus.valueOf(it.getString("status")),
            it.getString("version"), it.getLong("maxMinor"), it.getString("estimateCredits"), it.getString("maxCredits"),
            it.getString("model"), it.optString("chargedCredits"), it.optString("comment"), it.optString("error"), it.optBoolean("external"),
            it.optString("originalAnswer"), it.optBoolean("edited"), it.optString("purpose", "analysis"))
    }

    fun photos(items: List<Photo>) = JSONArray(items.map {
        JSONObject().put("id", it.id).put("fileName", it.fileName).put("thumbnailName", it.thumbnailName)
            .put("mimeType", it.mimeType).put("createdAt", it.createdAt).put("ocrStatus", it.ocrStatus.name)
            .put("operationId", it.operationId).put("ocrProvider", it.ocrProvider)
    })

    /**
     * A null array gives an empty list, not null.
     */
    fun readPhotos(items: JSONArray?) = items?.let { (0 until it.length()).map { i ->
        val p = it.getJSONObject(i)
        // isNull is true both for a missing key and for a JSON null, so either case yields a null
        // operationId or ocrProvider. A missing ocrStatus reads as NOT_REQUESTED.
        Photo(p.getString("id"), p.getString("fileName"), p.getString("thumbnailName"), p.getString("mimeType"),
            p.getString("createdAt"), TranscriptionStatus.valueOf(p.optString("ocrStatus", "NOT_REQUESTED")),
            if (p.isNull("operationId")) null else p.getString("operationId"),
            if (p.isNull("ocrProvider")) null else p.getString("ocrProvider"))
    } } ?: emptyList()

    /**
     * Starts every record at schemaVersion 1; meeting() overwrites the value afterwards.
     */
    private fun base(type: String, id: String, revision: Int, modified: String, deleted: Boolean) = JSONObject()
        .put("schemaVersion", 1).put("type", type).put("id", id)
        .put("revision", revision).put("modifiedAt", modified).put("deleted", deleted)

    fun client(c: Client): ByteArray {
        // Throws IllegalArgumentException before any bytes are produced when only a partial card
        // is in memory.
        require(c.contentLoaded) { "Сначала загрузите карточку клиента" }
        return base("client", c.id, c.revision, c.modifiedAt, c.deleted)
            .put("number", c.number)
            .put("name", c.name)
            .put("description", c.description)
            .put("createdAt", c.createdAt)
            .toString(2).toByteArray()
    }

    fun readClient(bytes: ByteArray): Client {
        // Only schemaVersion 1 is accepted. A missing "description" becomes "", a missing
        // "deleted" becomes false and a missing "createdAt" falls back to modifiedAt.
        val j = JSONObject(String(bytes)); checkVersion(j)
        return Client(j.getString("id"), j.getInt("number"), j.getString("name"), j.optString("description"),
            j.getInt("revision"), j.getString("modifiedAt"), j.optBoolean("deleted"), createdAt = j.optString("createdAt", j.getString("modifiedAt")))
    }

    fun meeting(m: Meeting): ByteArray {
        require(m.contentLoaded) { "Сначала загрузите полный текст встречи" }
        // Version 3 marks any feature that older readers cannot decode: supervision, a timeline
        // anchor, or an observation that is a summary, external or edited. For example, an
        // observation with purpose "analysis" that is neither external nor edited and has no
        // anchor is written as 2, and a plain meeting is written as 1.
        val j = base("meeting", m.id, m.revision, m.modifiedAt, m.deleted)
            .put("schemaVersion", if (m.supervision || m.timelineAnchorId != null ||
                m.observation?.purpose == "summary" || m.observation?.external == true ||
                m.observation?.edited == true
            ) 3 else if (m.observation != null) 2 else 1)
            .put("clientId", m.clientId).put("number", m.number).put("date", m.date)
            .put("syncStatus", m.syncStatus.name).put("createdAt", m.createdAt)
            .put("entryKind", when {
                // Supervision is checked first, so a supervision entry that also holds an
                // observation is still labelled "supervision".
                m.supervision -> "supervision"
                m.observation != null -> "observation"
                else -> "meeting"
            })
            .put("observation", m.observation?.let(::observation))
            .put("timelineAnchorId", m.timelineAnchorId).put("timelineAnchorDate", m.timelineAnchorDate)
            .put("periodLabel", m.periodLabel)
            .put("photos", photos(m.photos))
            .put("reflections", JSONArray(m.reflections.map {
                JSONObject().put("id", it.id).put("number", it.number).put("title", it.title)
                    .put("createdAt", it.createdAt).put("durationMs", it.durationMs)
                    .put("fileName", it.fileName)
                    .put("transcriptionStatus", it.transcriptionStatus.name)
                    .put("operationId", it.operationId)
                    .put("transcriptionClean", it.transcriptionClean)
                    .put("mimeType", it.mimeType)
                    .put("keepAfterTranscription", it.keepAfterTranscription)
                    .put("audioDeleted", it.audioDeleted)
                    .put("speechProvider", it.speechProvider)
                    .put("cleanerProvider", it.cleanerProvider)
            }))
        // JSONObject.toString() without an indent escapes newlines inside strings, so the header
        // is a single line and the first "\n---\n" after it marks where the markdown begins.
        return "---\n$j\n---\n${m.markdown}".toByteArray()
    }

    fun readMeeting(bytes: ByteArray): Meeting {
        val text = String(bytes)
        // indexOf starts at 4, just past the opening "---\n", and returns -1 when no closing line
        // exists, so the require rejects a record without a closing delimiter.
        require(text.startsWith("---\n")) { "Некорректная запись" }; val end = text.indexOf("\n---\n", 4); require(end > 0)
        // Characters 4 up to end are exactly the JSON that meeting() placed between the two
        // delimiter lines.
        val j = JSONObject(text.substring(4, end))
        // Each entry kind accepts the versions that meeting() can write for it. Observations
        // accept 1 to 3 and must carry an observation object, while supervisions must be version 3
        // with number 0 and no observation.
        if (j.optString("entryKind") == "observation") {
            require(j.getInt("schemaVersion") in 1..3 && j.optJSONObject("observation") != null) {
                "Неизвестный формат ИИ-наблюдения"
            }
        } else if (j.optString("entryKind") == "supervision") {
            // Because org.json drops a key whose value is put as null, this branch is reached only
            // when the anchor was actually stored.
            require(j.getInt("schemaVersion") == 3 && j.optJSONObject("observation") == null && j.getInt("number") == 0) {
                "Неизвестный формат супервизии"
            }
        } else if (j.has("timelineAnchorId")) {
            // meeting() writes version 3 for a plain meeting that carries a timeline anchor.
            require(j.getInt("schemaVersion") in 1..3) { "Записи созданы более новой версией приложения" }
        } else checkVersion(j)
        // Records written without reflections decode to an empty list instead of failing.
        val reflections = j.optJSONArray("reflections") ?: JSONArray()
        // Skips the five characters of "\n---\n", so the markdown is returned exactly as it
        // followed the header, including any later "---" lines.
        val markdown = text.substring(end + 5)
        // Missing per-reflection keys fall back to values that match older records: NOT_REQUESTED,
        // "audio/mp4", keeping audio after transcription, and audio not deleted. A missing
        // syncStatus becomes LOCAL_ONLY.
        return Meeting(j.getString("id"), j.getString("clientId"), j.getInt("number"), j.getString("date"), "",
            markdown,
            (0 until reflections.length()).map { reflectionsIndex ->
                val item = reflections.getJSONObject(reflectionsIndex)
                Reflection(item.getString("id"), item.getInt("number"), item.getString("title"), item.getString("createdAt"),
                    item.getLong("durationMs"), item.getString("fileName"),
                    TranscriptionStatus.valueOf(item.optString("transcriptionStatus", "NOT_REQUESTED")),
                    if (item.isNull("operationId")) null else item.getString("operationId"),
                    if (item.isNull("transcriptionClean")) null else item.getBoolean("transcriptionClean"),
                    item.optString("mimeType", "audio/mp4"),
                    item.optBoolean("keepAfterTranscription", true),
                    item.optBoolean("audioDeleted", false),
                    if (item.isNull("speechProvider")) null else item.getString("speechProvider"),
                    if (item.isNull("cleanerProvider")) null else item.getString("cleanerProvider"))
            },
            j.getInt("revision"), j.getString("modifiedAt"), SyncStatus.valueOf(j.optString("syncStatus", "LOCAL_ONLY")),
            j.optBoolean("deleted"),
            // Older records kept a title or transcripts inside the reflections
            obsoleteFields = j.optString("title").isNotBlank() ||
                (0 until reflections.length()).any { reflectionsIndex ->
                    reflections.getJSONObject(reflectionsIndex).let { it.has("transcript") || it.has("transcriptApplied") }
                },
            photos = readPhotos(j.optJSONArray("photos")),
            observation = readObservation(j.optJSONObject("observation")),
            supervision = j.optString("entryKind") == "supervision",
            timelineAnchorId = if (j.isNull("timelineAnchorId")) null else j.getString("timelineAnchorId"),
            timelineAnchorDate = j.optString("timelineAnchorDate"), periodLabel = j.optString("periodLabel"),
            createdAt = j.optString("createdAt", j.getString("modifiedAt")))
    }

    /**
     * Used for clients and for plain meetings without an anchor, which meeting() always writes as
     * version 1. Any other value throws IllegalArgumentException.
     */
    private fun checkVersion(j: JSONObject) {
        require(j.getInt("schemaVersion") == 1) { "Записи созданы более новой версией приложения" }
    }
}
