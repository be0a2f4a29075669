/*
 * Maps a list index to contentType applied to the item there.
 */
package ru.calnerio.local.ui

class ClientItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
