/*
 * Builds the journal view of an archive snapshot. entries drops deleted meetings and those of
 * inactive clients, applies an optional search, then passes the rest to ordered. ordered sorts
 * rows newest first and places each anchored observation just above its meeting. recentClients
 * reuses that order, while navigationPages and plainPreview shape paging and preview text.
 */
package ru.calnerio.local.domain

object JournalPresentation {
    const val PAGE_SIZE: Int = 10
    const val PREVIEW_LENGTH: Int = 300

    fun entries(snapshot: ArchiveSnapshot, query: String = ""): List<Meeting> {
        val clients = snapshot.activeClients().associateBy { it.id }
        val normalized = query.trim()
        val filtered = snapshot.meetings.filter { meeting ->
            if (meeting.deleted) return@filter false
            // A meeting whose client is not in the active set is dropped even when the query is
            // empty.
            val client = clients[meeting.clientId] ?: return@filter false
            // The query is trimmed, so whitespace-only input matches everything; the client number
            // is matched as a substring of its decimal text.
            normalized.isEmpty() ||
                client.name.contains(normalized, ignoreCase = true) ||
                client.number.toString().contains(normalized)
        }
        return ordered(filtered)
    }

    fun ordered(records: List<Meeting>): List<Meeting> {
        // Observations anchored to a plain meeting of the same client are placed right before
        // that meeting; all other rows are sorted on their own.
        val linked = records.filter { it.observation == null }
            .associateBy { it.id }
            .let { plainRows ->
                records.filter { observation ->
                    observation.observation != null &&
                        observation.timelineAnchorId != null &&
                        plainRows[observation.timelineAnchorId]?.clientId == observation.clientId
                }
            }
        // An observation is linked only when its anchor is a plain row in this same list with the
        // same client; otherwise it is sorted as a top-level row by timelineDate.
        val anchoredIds = linked.map { it.id }.toSet()
        val childrenByAnchor = linked.groupBy { it.timelineAnchorId }
        return records
            .filterNot { it.id in anchoredIds }
            .sortedWith(compareByDescending<Meeting> { timelineDate(it) }.thenByDescending { it.modifiedAt }.thenBy { it.id })
            .flatMap { anchor ->
                val children = childrenByAnchor[anchor.id].orEmpty()
                    .sortedWith(compareByDescending<Meeting> { it.date }.thenByDescending { it.modifiedAt }.thenBy { it.id })
                // Children precede their anchor, so a group shows its newest child first and the
                // anchor last.
                children + anchor
            }
    }

    fun timelineDate(m: Meeting): String =
        if (m.observation != null && m.timelineAnchorId != null) m.timelineAnchorDate.ifBlank { m.date } else m.date

    /**
     * Prefers the date of a non-deleted, same-client plain anchor in the snapshot, then the stored
     * anchor date, then the meeting's own date.
     */
    fun timelineDate(m: Meeting, snapshot: ArchiveSnapshot): String =
        if (m.observation != null && m.timelineAnchorId != null) {
            snapshot.meetings
                .firstOrNull { anchor ->
                    anchor.id == m.timelineAnchorId && !anchor.deleted && anchor.clientId == m.clientId && anchor.observation == null
                }
                ?.date
                ?: timelineDate(m)
        } else m.date

    fun recentClients(snapshot: ArchiveSnapshot, limit: Int = 10): List<Client> {
        val clients = snapshot.activeClients().associateBy { it.id }
        // Clients follow journal order, so the first has the newest entry; a repeated client keeps
        // its first position.
        return entries(snapshot)
            .mapNotNull { clients[it.clientId] }
            .distinctBy { it.id }
            .take(limit)
    }

    fun navigationPages(page: Int, totalPages: Int, maxVisible: Int): List<Int> {
        require(totalPages > 0 && maxVisible > 0)
        val visible = minOf(totalPages, maxVisible)
        // Example: page 7 of 20 with maxVisible 5 gives start 5, pages 5..9; page 19 clamps start
        // to 15, page 0 to 0.
        val start = (page - maxVisible / 2).coerceIn(0, totalPages - visible)
        return (start until start + visible).toList()
    }

    /**
     * Only markup at line start changes: a 1 to 6 hash heading marker is removed and a dash or
     * star bullet becomes •.
     */
    fun plainPreview(markdown: String): String = markdown
        .lines()
        .filter { it.isNotBlank() }
        .joinToString("\n") { rawLine ->
            rawLine.replace(Regex("^#{1,6}\\s+"), "")
                .replace(Regex("^[-*]\\s+"), "• ")
        }
        .trim()
}
