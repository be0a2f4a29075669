/*
 * Maps a list index to contentType applied to the item at it.
 */
package ru.calnerio.local.ui

class JournalItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
