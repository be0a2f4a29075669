package ru.calnerio.local.ui

import ru.calnerio.local.domain.Photo

/**
 * Wrapper for contentType of lazy items provided in composable functions like [items][LazyListScope.items].
 *
 * @param items items passed to the [items][LazyListScope.items] function.
 * @param contentType the contentType block passed to the [items][LazyListScope.items] function.
 */
internal class MeetingPhotosItemContentType(
    private val items: List<Photo>,
    private val contentType: (Photo) -> Any?
) : (Int) -> Any? {
    /**
     * The index must be within items; a null result from the block leaves the cell without a
     * content type.
     */
    override fun invoke(index: Int) =
        contentType.invoke(items[index])
}
