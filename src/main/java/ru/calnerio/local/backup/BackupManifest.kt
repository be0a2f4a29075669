/*
 * Holds a backup's creation time and file entries. json() produces the object that seal encrypts
 * and that manifest later validates.
 */
package ru.calnerio.local.backup

import org.json.JSONArray
import org.json.JSONObject

data class BackupManifest(
    val createdAt: String,
    val entries: List<BackupEntry>
) {
    fun json() = JSONObject()
        .put("createdAt", createdAt)
        .put("files", JSONArray(entries.map {
            JSONObject().put("name", it.name).put("hash", it.hash).put("size", it.size)
        }))
}
