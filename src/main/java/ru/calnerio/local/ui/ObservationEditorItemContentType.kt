/*
 * Adapts a per-item content-type function to an index, reading items[index] on each call.
 */
package ru.calnerio.local.ui

internal class ObservationEditorItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
