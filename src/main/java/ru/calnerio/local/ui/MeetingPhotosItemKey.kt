package ru.calnerio.local.ui

import ru.calnerio.local.domain.Photo

/**
 * Wrapper for key of lazy items provided in composable functions like [items][LazyListScope.items].
 *
 * @param items items passed to the [items][LazyListScope.items] function.
 * @param key the key block passed to the [items][LazyListScope.items] function.
 */
internal class MeetingPhotosItemKey(
    private val items: List<Photo>,
    private val key: (Photo) -> Any
) : (Int) -> Any {
    /**
     * The index must be within items, and items must be the list the grid shows, so each key
     * matches its cell.
     */
    override fun invoke(index: Int) =
        key.invoke(items[index])
}
