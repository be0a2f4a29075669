package ru.calnerio.local.ui

/**
 * Ignores its argument, so every item gets the same value.
 */
object MeetingDefaultContentType : (Any?) -> Any? {
    // Default content type: null for every item.
    override fun invoke(
        item: Any?,
    ): Any? = null
}
