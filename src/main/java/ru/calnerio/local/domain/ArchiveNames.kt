/*
 * Builds archive file names ending in .enc from four-digit client and meeting numbers, an
 * eight-character id prefix and a revision or sequence. Meeting names take one of three shapes:
 * observation, supervision or numbered meeting.
 */
package ru.calnerio.local.domain

import java.time.LocalDate

object ArchiveNames {
    fun client(client: Client): String =
        "${client.number.fourDigits()}-${client.id.take(8)}-r${client.revision}.client.enc"

    fun meeting(client: Client, meeting: Meeting): String {
        // Parsed only for validation, so a malformed date throws before any name is built.
        LocalDate.parse(meeting.date)
        return when {
            // Observation is checked first, so it wins over the supervision flag.
            meeting.observation != null ->
                "${client.number.fourDigits()}-ai-${meeting.date}-${meeting.id.take(8)}-r${meeting.revision}.md.enc"
            meeting.supervision ->
                "${client.number.fourDigits()}-supervision-${meeting.date}-${meeting.id.take(8)}-r${meeting.revision}.md.enc"
            else ->
                "${client.number.fourDigits()}-${meeting.number.fourDigits()}-${meeting.date}-${meeting.id.take(8)}-r${meeting.revision}.md.enc"
        }
    }

    fun audio(client: Client, meeting: Meeting, sequence: Int, id: String): String =
        "${client.number.fourDigits()}-${meeting.number.fourDigits()}-${meeting.date}-a${sequence.fourDigits()}-${id.take(8)}.m4a.enc"
}
