package ru.calnerio.local.storage

import android.net.Uri
import android.provider.DocumentsContract

/**
 * Читаемый путь выбранной папки: для основного внешнего хранилища —
 * «Внутренняя память / …», иначе id документа дерева с « / » вместо «:»,
 * а если id не получить — сама строка [uri].
 */
fun folderDisplayPath(uri: Uri): String {
    // A non-tree URI makes getTreeDocumentId throw; that becomes null, falling back to the raw URI
    // string.
    val treeDocId = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull()
    return when {
        // Example: "primary:Docs" gives "Внутренняя память / Docs".
        uri.authority == "com.android.externalstorage.documents" && treeDocId?.startsWith("primary:") == true ->
            "Внутренняя память / " + treeDocId.removePrefix("primary:")
        treeDocId != null -> treeDocId.replace(":", " / ")
        else -> uri.toString()
    }
}
