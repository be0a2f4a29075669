package ru.calnerio.local.ui

/**
 * Default contentType block of the client photo list: every item has no content type.
 */
internal object ClientPhotosDefaultContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all rows into one reusable content type.
     */
    override fun invoke(item: Any?) = null
}
