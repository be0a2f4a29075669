/*
 * Turns a key function on items into one that takes a list index.
 */
package ru.calnerio.local.ui

internal class SupportItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
