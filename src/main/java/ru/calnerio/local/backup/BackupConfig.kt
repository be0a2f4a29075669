/*
 * Holds one backup setup (provider, destination, credentials, schedule in days, source folder and
 * its fingerprint) and converts it to and from JSON under the same keys. When reading, only
 * "provider" is required; other keys fall back to the constructor defaults. Calling validate after
 * from checks the rules in order, throws IllegalArgumentException at the first failure, and
 * otherwise returns the same instance.
 */
package ru.calnerio.local.backup

import android.net.Uri
import org.json.JSONObject
import ru.calnerio.local.storage.folderDisplayPath

data class BackupConfig(val provider: String = "yandex", val destination: String = "",
    val login: String = "", val password: String = "", val days: Int = 1,
    val wifiOnly: Boolean = true, val source: String = "", val key: String = "",
    val fingerprint: String = "", val sourceName: String = "", val copyFolder: String = "") {
    companion object {
        fun from(j: JSONObject): BackupConfig = BackupConfig(
            j.getString("provider"), j.optString("destination"), j.optString("login"),
            j.optString("password"), j.optInt("days", 1), j.optBoolean("wifiOnly", true),
            j.optString("source"), j.optString("key"), j.optString("fingerprint"),
            j.optString("sourceName"), j.optString("copyFolder"))
    }
    fun json() = JSONObject().put("provider", provider).put("destination", destination)
        .put("login", login).put("password", password).put("days", days)
        .put("wifiOnly", wifiOnly).put("source", source).put("key", key).put("fingerprint", fingerprint)
        .put("sourceName", sourceName).put("copyFolder", copyFolder)
    // Without an explicit copy folder, derive one from the source folder name and its fingerprint.
    fun effectiveCopyFolder(): String = copyFolder.ifEmpty {
        // The name is derived only when source is set and fingerprint is exactly 64 lowercase hex
        // characters; a blank sourceName falls back to a name taken from the source URI's display
        // path.
        if (source.isEmpty() || !fingerprint.matches(Regex("[0-9a-f]{64}"))) ""
        else copyFolderName(sourceName.ifBlank { workingFolderName(folderDisplayPath(Uri.parse(source))) }, fingerprint, source)
    }
    fun validate(): BackupConfig {
        // Only these intervals pass, so days = 2 throws.
        require(days in listOf(0, 1, 3, 7, 30)) { "Неизвестная периодичность" }
        require(provider in listOf("yandex", "webdav", "folder"))
        // Only the folder provider may leave login and password blank.
        require(provider == "folder" || (login.isNotBlank() && password.isNotBlank())) {
            "Введите логин и пароль приложения облака"
        }
        require(provider == "yandex" || destination.isNotBlank()) { "Укажите папку или адрес облака" }
        // Applies only to the folder provider with a non-empty source.
        require(source.isEmpty() || provider != "folder" || source != destination) {
            "Копия не должна находиться в рабочей папке"
        }
        require(copyFolder.isEmpty() || validCopyFolder(copyFolder)) { "Некорректное имя папки копии" }
        return this
    }
}
