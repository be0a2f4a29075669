package ru.calnerio.local.ui

/**
 * index must lie in 0 until items.size. A null from contentType is passed through as is.
 */
class MeetingItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Maps a list index to the content type of the item at that index.
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
