package ru.calnerio.local.storage

/**
 * b is compared before a, so higher revisions sort first.
 */
private class VaultRepositoryLoadLockedComparator : Comparator<StoredFile> {
    override fun compare(a: StoredFile, b: StoredFile): Int =
        compareValues(CatalogueCodec.revision(b.name), CatalogueCodec.revision(a.name))
}
