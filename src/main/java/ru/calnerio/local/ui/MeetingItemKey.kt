package ru.calnerio.local.ui

/**
 * index must lie in 0 until items.size, or items[index] throws.
 */
class MeetingItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    // Maps a list index to the key of the item at that index.
    override fun invoke(
        index: Int,
    ): Any = key(items[index])
}
