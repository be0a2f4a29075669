/*
 * A comparator that defers to a base comparator and breaks its ties by StoredFile name.
 */
package ru.calnerio.local.backup

import kotlin.comparisons.compareValues

import ru.calnerio.local.storage.StoredFile

class StoredFileThenByName<T>(
    private val baseComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = baseComparator.compare(a, b)
        if (primaryResult != 0) return primaryResult
        // Tied elements must be StoredFile, or the cast throws ClassCastException.
        val aFile = a as StoredFile
        val bFile = b as StoredFile
        return compareValues(aFile.name, bFile.name)
    }
}
