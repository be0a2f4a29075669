package ru.calnerio.local.storage

/**
 * Arguments are swapped, so files sort by name in descending order.
 */
private class VaultRepositoryBackupLockedComparator : Comparator<StoredFile> {
    override fun compare(a: StoredFile, b: StoredFile): Int = compareValues(b.name, a.name)
}
