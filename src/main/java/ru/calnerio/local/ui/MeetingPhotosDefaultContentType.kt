package ru.calnerio.local.ui

/**
 * Default contentType block of the meeting photo grid: every item has no content type.
 */
internal object MeetingPhotosDefaultContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all grid cells into one reusable content type.
     */
    override fun invoke(item: Any?) = null
}
