/*
 * Builds and checks names for per-folder backup directories, and parses the prefixed snapshot
 * choices into locations. A name from copyFolderName is at most 82 characters (64 label + 2 + 16),
 * which matches the length limit in validCopyFolder.
 */
package ru.calnerio.local.backup

fun copyFolderName(label: String, fingerprint: String, source: String = ""): String {
    // Only a 64-character lowercase hex fingerprint is accepted.
    require(fingerprint.matches(Regex("[0-9a-f]{64}"))) { "Неизвестный идентификатор рабочей папки" }
    // Example: "My/Docs." becomes "My_Docs", because the '/' is replaced and the trailing dot
    // trimmed.
    val cleanLabel = label
        .map { if (it.isLetterOrDigit() || " ._-()".contains(it)) it else '_' }
        .joinToString("")
        .trim(*charArrayOf(' ', '.'))
        .take(64)
        .ifBlank { "Рабочая папка" }
    val stableIdentity = if (source.isEmpty()) {
        fingerprint
    } else {
        // A non-empty source gives folders that share a fingerprint but have different sources
        // separate identities.
        BackupFormat.hash("$fingerprint\n$source".toByteArray())
    }
    return "$cleanLabel--${stableIdentity.take(16)}"
}

fun validCopyFolder(name: String): Boolean =
    name.length <= 82 &&
        name.matches(Regex("[\\p{L}\\p{Nd} ._()-]+")) &&
        !name.startsWith('.') &&
        !name.startsWith(' ') &&
        '/' !in name &&
        '\\' !in name

/**
 * Example: "/home/u/Notes/" gives "Notes"; either separator counts.
 */
fun workingFolderName(path: String): String = path.trimEnd(*charArrayOf('/', '\\'))
    .substringAfterLast('/')
    .substringAfterLast('\\')
    .trim()
    .ifBlank { "Рабочая папка" }

// Choices carry a "folder:", "root:" or "legacy:" prefix telling where the snapshot lives.
fun backupLocation(choice: String): BackupLocation {
    if (choice.startsWith("folder:")) {
        val parts = choice.removePrefix("folder:").split(*charArrayOf('|'))
        // Exactly one '|' is allowed, so a file name containing '|' is refused.
        require(parts.size == 2 && validCopyFolder(parts[0])) { "Некорректная папка резервной копии" }
        return BackupLocation(parts[1], parts[0])
    }
    if (choice.startsWith("root:")) {
        return BackupLocation(choice.removePrefix("root:"), flat = true)
    }
    // Unprefixed names starting with "mmsnapshot-" also count as legacy; any other string becomes
    // a plain non-flat location.
    val legacy = choice.startsWith("legacy:") || choice.startsWith("mmsnapshot-")
    return BackupLocation(choice.removePrefix("legacy:"), legacy = legacy)
}
