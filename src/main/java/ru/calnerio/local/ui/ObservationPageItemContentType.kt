/*
 * Maps an index to the content type of items[index] through the given per-item function.
 */
package ru.calnerio.local.ui

internal class ObservationPageItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
