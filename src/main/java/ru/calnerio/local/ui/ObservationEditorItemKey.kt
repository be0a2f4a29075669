/*
 * Adapts a per-item key function to index-based lookup over items.
 */
package ru.calnerio.local.ui

internal class ObservationEditorItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
