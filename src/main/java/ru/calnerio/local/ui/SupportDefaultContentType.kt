/*
 * A function object that returns null for any value, usable wherever a per-item content type is
 * asked for.
 */
package ru.calnerio.local.ui

/**
 * Returns null for every item, so all items share one content type.
 */
internal object SupportDefaultContentType : (Any) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") value: Any): Nothing? = null
}
