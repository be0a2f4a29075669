/*
 * Maps a list index to the content type of the item at that index.
 */
package ru.calnerio.local.ui

internal class ObservationPlacementItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
