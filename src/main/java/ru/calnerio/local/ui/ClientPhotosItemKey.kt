package ru.calnerio.local.ui

import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.Photo

/**
 * Wrapper for key of lazy items provided in composable functions like [items][LazyListScope.items].
 *
 * @param items items passed to the [items][LazyListScope.items] function.
 * @param key the key block passed to the [items][LazyListScope.items] function.
 */
internal class ClientPhotosItemKey(
    private val items: List<Pair<Meeting, Photo>>,
    private val key: (Pair<Meeting, Photo>) -> Any
) : (Int) -> Any {
    /**
     * The index must be within items, and items must be the same list the lazy list shows, or keys
     * land on the wrong rows.
     */
    override fun invoke(index: Int) =
        key.invoke(items[index])
}
