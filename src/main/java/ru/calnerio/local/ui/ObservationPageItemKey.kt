/*
 * Maps an index to the key of items[index] through the given per-item key function.
 */
package ru.calnerio.local.ui

internal class ObservationPageItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
