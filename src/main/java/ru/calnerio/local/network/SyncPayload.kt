/*
 * Turns local clients and meetings into JSON records keyed by "kind:id", compares them with the
 * last server baseline, and sends only the records that differ, each with its base version. Server
 * replies are decoded into remote records and merged into the baseline, either replacing it or
 * overlaying it. Equality rests on a canonical key-sorted text form, which hash also digests with
 * SHA-256.
 */
package ru.calnerio.local.network

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import ru.calnerio.local.domain.ArchiveSnapshot
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.SyncStatus
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.domain.now
import ru.calnerio.local.storage.RecordCodec

object SyncPayload {
    /**
     * Maps each record key to its version; a later record with the same key overwrites an earlier
     * one.
     */
    fun knownVersions(records: List<RemoteRecord>): JSONObject = JSONObject().also { json ->
        records.forEach { json.put(it.key, it.version) }
    }

    /**
     * A reply with duplicate keys fails with IllegalArgumentException. A non-delta reply replaces
     * the baseline outright; a delta overlays it by key with the reply winning, so baseline {a:v1,
     * b:v1} plus delta {b:v2} gives {a:v1, b:v2}. A delta never removes a baseline record.
     */
    fun mergeBaseline(baseline: List<RemoteRecord>, exchange: Exchange): List<RemoteRecord> {
        require(exchange.records.map { it.key }.toSet().size == exchange.records.size) {
            "Сайт вернул повторяющиеся записи"
        }
        if (!exchange.delta) return exchange.records
        if (exchange.records.isEmpty()) return baseline
        return (baseline.associateBy { it.key } + exchange.records.associateBy { it.key }).values.toList()
    }

    /**
     * Hex-encodes the digest with two lowercase digits per byte, giving 64 characters.
     */
    fun hash(data: JSONObject): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical(data).toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun JSONObject.stable(): String =
        keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
            JSONObject.quote(key) + ":" + value(get(key))
        }

    private fun JSONArray.stable(): String =
        (0 until length()).joinToString(",", "[", "]") { index -> value(get(index)) }

    /**
     * Strings are JSON-quoted; numbers, booleans and JSONObject.NULL fall through to toString.
     */
    private fun value(item: Any?): String = when (item) {
        is JSONObject -> item.stable()
        is JSONArray -> item.stable()
        is String -> JSONObject.quote(item)
        else -> item.toString()
    }

    fun client(c: Client) = JSONObject()
        .put("id", c.id)
        .put("number", c.number)
        .put("name", c.name)
        .put("description", c.description)
        .put("deleted", c.deleted)

    /**
     * The title is always sent empty.
     */
    fun meeting(m: Meeting) = JSONObject()
        .put("id", m.id)
        .put("clientId", m.clientId)
        .put("number", m.number)
        .put("date", m.date)
        .put("title", "")
        .put("markdown", m.markdown)
        .put("deleted", m.deleted)

    // Special entries are only synced once their transcription is complete.
    fun syncEligible(m: Meeting): Boolean =
        m.isMeeting || m.supervision || m.deleted || m.observation?.status == TranscriptionStatus.COMPLETE

    fun record(m: Meeting): JSONObject = if (m.isMeeting) meeting(m) else special(m)

    /**
     * Reuses the meeting fields but forces number 0. The entry type is "supervision" first, then
     * "manual_ai" for an external observation, then the observation purpose, and "analysis"
     * otherwise.
     */
    fun special(m: Meeting) = meeting(m)
        .put("number", 0)
        .put("entryType", if (m.supervision) "supervision" else m.observation?.let {
            if (it.external) "manual_ai" else it.purpose ?: "analysis"
        } ?: "analysis")
        .put("createdAt", m.createdAt)
        .put("timelineAnchorId", m.timelineAnchorId ?: JSONObject.NULL)
        .put("timelineAnchorDate", m.timelineAnchorDate)
        .put("periodLabel", m.periodLabel)
        .put("observation", m.observation?.let(RecordCodec::observation) ?: JSONObject.NULL)

    /**
     * Reflections and photos carry over from old, and revision is one past old's, or 1 without
     * old. A missing required field makes getString throw JSONException.
     */
    fun readSpecial(d: JSONObject, old: Meeting? = null) = Meeting(
        id = d.getString("id"),
        clientId = d.getString("clientId"),
        number = 0,
        date = d.getString("date"),
        markdown = d.getString("markdown"),
        reflections = old?.reflections.orEmpty(),
        photos = old?.photos.orEmpty(),
        revision = (old?.revision ?: 0) + 1,
        modifiedAt = now(),
        syncStatus = SyncStatus.SYNCED,
        deleted = d.getBoolean("deleted"),
        supervision = d.getString("entryType") == "supervision",
        observation = d.optJSONObject("observation").let(RecordCodec::readObservation),
        timelineAnchorId = if (d.isNull("timelineAnchorId")) null else d.getString("timelineAnchorId"),
        timelineAnchorDate = d.getString("timelineAnchorDate"),
        periodLabel = d.getString("periodLabel"),
        createdAt = d.getString("createdAt")
    )

    /**
     * The key prefix is "client", "meeting" or "special", and changes sends that prefix as kind.
     * Meetings that are not sync-eligible are left out.
     */
    fun records(s: ArchiveSnapshot): Map<String, JSONObject> =
        s.clients.associate { "client:${it.id}" to client(it) } +
            s.meetings.filter(::syncEligible).associate { "${if (it.isMeeting) "meeting" else "special"}:${it.id}" to record(it) }

    // Order-independent text form: sorted keys, each value quoted; nested objects and arrays are serialized with sorted keys too.
    fun canonical(j: JSONObject): String = j.keys().asSequence().toList().sorted().joinToString("|") {
        val value = j.get(it)
        // Primitives are quoted after toString, so the number 1 and the string "1" both become "1"
        // and compare equal.
        it + ":" + JSONObject.quote(when (value) {
            is JSONObject, is JSONArray -> this.value(value)
            else -> value.toString()
        })
    }

    fun same(a: JSONObject, b: JSONObject) = canonical(a) == canonical(b)
    /**
     * Needs equal sizes and, for every record in b, a record in a with the same key (the last
     * match is used) that has an equal version and canonically equal data.
     */
    fun sameBaseline(a: List<RemoteRecord>, b: List<RemoteRecord>) =
        a.size == b.size && (b.isEmpty() || b.all { r -> a.lastOrNull { it.key == r.key }?.let { it.version == r.version && same(it.data, r.data) } == true })
    /**
     * Skips new records that are already deleted and records canonically equal to their baseline.
     * Baseline keys missing locally produce nothing. baseVersion is null for new records.
     */
    fun changes(snapshot: ArchiveSnapshot, baseline: List<RemoteRecord>): JSONArray {
        val old = baseline.associateBy { it.key }
        return JSONArray().also { array -> records(snapshot).forEach { (key, current) ->
            val before = old[key]
            if (!((before == null && current.getBoolean("deleted")) || (before != null && same(current, before.data)))) {
                array.put(JSONObject().put("kind", key.substringBefore(':')).put("baseVersion", before?.version ?: JSONObject.NULL).put("data", current))
            }
        } }
    }

    /**
     * Each item must have kind, version and data, or the getters throw.
     */
    fun decode(a: JSONArray) = List(a.length()) { index ->
        val item = a.getJSONObject(index)
        RemoteRecord(item.getString("kind"), item.getString("version"), item.getJSONObject("data"))
    }
}
