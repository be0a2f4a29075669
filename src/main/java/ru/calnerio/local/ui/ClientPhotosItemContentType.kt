package ru.calnerio.local.ui

import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.Photo

/**
 * Wrapper for contentType of lazy items provided in composable functions like [items][LazyListScope.items].
 *
 * @param items items passed to the [items][LazyListScope.items] function.
 * @param contentType the contentType block passed to the [items][LazyListScope.items] function.
 */
internal class ClientPhotosItemContentType(
    private val items: List<Pair<Meeting, Photo>>,
    private val contentType: (Pair<Meeting, Photo>) -> Any?
) : (Int) -> Any? {
    /**
     * The index must be within items or the lookup throws; a null result from the block leaves the
     * row without a content type.
     */
    override fun invoke(index: Int) =
        contentType.invoke(items[index])
}
