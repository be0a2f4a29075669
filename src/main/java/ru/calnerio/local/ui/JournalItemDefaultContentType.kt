/*
 * A content-type function that puts all items into one single type.
 */
package ru.calnerio.local.ui

object JournalItemDefaultContentType : (Any) -> Any? {
    /**
     * Always null, whatever the item.
     */
    override fun invoke(item: Any): Any? = null
}
