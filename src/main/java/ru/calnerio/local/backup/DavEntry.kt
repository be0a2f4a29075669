/*
 * Immutable value for one listed entry: name, size and directory flag.
 */
package ru.calnerio.local.backup

data class DavEntry(val name: String, val size: Long, val directory: Boolean)
