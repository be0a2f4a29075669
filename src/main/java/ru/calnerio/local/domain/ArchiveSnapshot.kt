/*
 * Read-only queries over an in-memory list of clients and meetings, which skip deleted items and
 * pick the next free numbers.
 */
package ru.calnerio.local.domain

data class ArchiveSnapshot(
    val clients: List<Client> = emptyList(),
    val meetings: List<Meeting> = emptyList()
) {
    fun activeClients(): List<Client> = clients.filterNot { it.deleted }.sortedBy { it.number }
    /**
     * Reversing first means the stable sort puts later list items first when createdAt ties.
     */
    fun newestClients(query: String = ""): List<Client> =
        clients.asReversed().filter {
            !it.deleted && (query.isBlank() || it.name.contains(query.trim(), true) ||
                it.number.toString().contains(query.trim()))
        }.sortedByDescending { it.createdAt }
    fun clientMeetings(id: String): List<Meeting> =
        meetings.filter { !it.deleted && it.clientId == id }.sortedWith(compareByDescending<Meeting> { it.date }.thenByDescending { it.modifiedAt })
    /**
     * Continues after the newest active client's number, wrapping to 1 when the range above is
     * full. For example, with newest 9999 and 1–2 used, the result is 3.
     */
    fun nextClientNumber(): Int =
        ((clients.filterNot { it.deleted }.map { it.number }.toSet()).let { used ->
            val newest = newestClients().firstOrNull()?.number ?: 0
            (newest + 1..9999).firstOrNull { it !in used }
                ?: (1..newest).firstOrNull { it !in used }
                ?: throw IllegalArgumentException("Все коды клиентов от 1 до 9999 заняты")
        })
    fun nextMeetingNumber(clientId: String): Int {
        // Deleted meetings still count toward the maximum, so their numbers are not reissued.
        val next = meetings.filter { it.clientId == clientId && it.isMeeting }.maxOfOrNull { it.number }.let { (it ?: 0) + 1 }
        require(next <= 9999) { "Достигнут предел четырёхзначных номеров встреч" }
        return next
    }
}
