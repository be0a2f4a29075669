/*
 * Holds the news screen state and works out which items count as read.
 */
package ru.calnerio.local.network

data class NewsView(
    val items: List<NewsItem> = emptyList(),
    val read: Map<String, String> = emptyMap(),
    val nextBefore: String? = null,
    val refreshing: Boolean = false,
    val message: String = "",
    val checkedAt: Long? = null,
    val readThrough: Long = 0L,
) {
    /**
     * A stored revision decides the result, so a mismatch is unread even below readThrough; with
     * no entry, an id of 5 with readThrough 7 counts as read.
     */
    fun isRead(item: NewsItem): Boolean =
        read[item.id]?.let { it == item.revision } ?: (item.id.toLong() <= readThrough)

    val unread: Int get() = items.count { !isRead(it) }
}
