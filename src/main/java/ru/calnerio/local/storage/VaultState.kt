/*
 * Immutable vault state holding the open and demo flags, a folder label, an archive snapshot and
 * warnings; by default it is unopened, with an empty label and no warnings.
 */
package ru.calnerio.local.storage

import ru.calnerio.local.domain.ArchiveSnapshot

data class VaultState(
    val opened: Boolean = false,
    val demo: Boolean = false,
    val folderLabel: String = "",
    val snapshot: ArchiveSnapshot = ArchiveSnapshot(),
    val warnings: List<String> = emptyList(),
)
