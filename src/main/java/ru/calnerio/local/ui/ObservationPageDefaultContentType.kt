/*
 * Content-type function that returns null for every item of the observation page list.
 */
package ru.calnerio.local.ui

internal object ObservationPageDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
