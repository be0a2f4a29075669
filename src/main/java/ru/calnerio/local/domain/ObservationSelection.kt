/*
 * Picks which of one client's meetings feed a new AI observation, formats them into one text
 * block, and hashes a meeting's content into a hex fingerprint. withLatestSummary anchors on the
 * newest completed summary and falls back to afterPrevious when none exists. Both add only
 * meetings without an observation that were modified after the anchor's createdAt.
 */
package ru.calnerio.local.domain

import java.security.MessageDigest

object ObservationSelection {
    fun fingerprint(m: Meeting): String {
        // Supervision takes precedence over any observation, external observations share one
        // purpose value, and meetings with neither get a default.
        val purpose = if (m.supervision) "supervision" else
            m.observation?.let { if (it.external) "manual_ai" else it.purpose } ?: "meeting"
        val parts = listOf(
            m.date, m.number.toString(), purpose, m.markdown,
            m.observation?.question ?: "", m.observation?.comment ?: ""
        )
        // Each part is prefixed with its UTF-8 byte length so that different splits cannot collide
        val canonical = parts.joinToString("") { part ->
            val encoded = part.toByteArray(Charsets.UTF_8)
            "${encoded.size}:$part"
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
        // Masking with 0xff keeps negative bytes non-negative, so each byte gives exactly two
        // lowercase hex digits and the SHA-256 result is 64 characters.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun withLatestSummary(snapshot: ArchiveSnapshot, clientId: String): List<Meeting> {
        // Takes the completed summary with the newest createdAt; with none, the result is exactly
        // afterPrevious.
        val latestSummary = snapshot.clientMeetings(clientId)
            .filter { it.observation?.purpose == "summary" &&
                it.observation.status == TranscriptionStatus.COMPLETE }
            .maxByOrNull { it.observation!!.createdAt }
            ?: return afterPrevious(snapshot, clientId)
        val selected = listOf(latestSummary)
        // Only meetings without an observation are added, so older summaries and hypotheses never
        // appear next to the latest summary.
        val afterSummary = snapshot.clientMeetings(clientId)
            .filter { it.observation == null &&
                it.modifiedAt > latestSummary.observation!!.createdAt }
        return selected + afterSummary
    }

    fun afterPrevious(snapshot: ArchiveSnapshot, clientId: String): List<Meeting> {
        // Unlike withLatestSummary, any completed non-external observation can be the anchor, and
        // deleted meetings are filtered out explicitly here.
        val previous = snapshot.meetings
            .filter { !it.deleted && it.clientId == clientId &&
                it.observation?.let {
                    it.status == TranscriptionStatus.COMPLETE && !it.external
                } == true }
            .maxByOrNull { it.observation!!.createdAt }
        // With no anchor, cutoff is null and every client meeting without an observation is
        // returned.
        val cutoff = previous?.observation?.createdAt
        return snapshot.clientMeetings(clientId)
            .filter { it.observation == null &&
                (cutoff == null || it.modifiedAt > cutoff) }
    }

    fun sourceLabel(m: Meeting): String = "${m.entryLabel} · ${m.date}"

    fun materials(records: List<Meeting>): String =
        JournalPresentation.ordered(records).asReversed().joinToString("\n\n────────\n\n") { m ->
            val prefix = when {
                // Summaries are matched before other observations, and any observation before
                // supervision, so each block gets exactly one tag.
                m.observation?.purpose == "summary" -> "СВОДКА ИИ ПО ИСХОДНЫМ ЗАПИСЯМ, НЕ ПЕРВИЧНАЯ ЗАПИСЬ"
                m.observation != null -> "ПРЕЖНЯЯ ГИПОТЕЗА ИИ, НЕ ПЕРВИЧНАЯ ЗАПИСЬ"
                m.supervision -> "ЗАМЕТКИ О СУПЕРВИЗИИ"
                else -> "ЗАПИСЬ ПСИХОЛОГА"
            }
            val period = if (m.periodLabel.isNotBlank()) "${m.periodLabel}\n" else ""
            val edited = if (m.observation?.edited == true) "Ответ отредактирован пользователем.\n" else ""
            val question = m.observation?.let { "Предыдущий вопрос: ${it.question}\n" }.orEmpty()
            "[$prefix] ${sourceLabel(m)}\n$period$edited$question${m.markdown}"
        }
}
