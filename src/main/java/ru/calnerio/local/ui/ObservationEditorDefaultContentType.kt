/*
 * Content-type function that returns null for every item, so all editor rows share one type.
 */
package ru.calnerio.local.ui

internal object ObservationEditorDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
