package ru.calnerio.local.backup

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Backup profiles, one per working folder (source), the active one, and each profile's last status
 * line and last successful copy time.
 */
class BackupPreferences(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("backup-settings", Context.MODE_PRIVATE)

    fun read(): BackupConfig? = prefs.getString("active", null)?.let(::readForSource)

    fun readForSource(source: String): BackupConfig? =
        prefs.getString("profile:$source", null)?.let { runCatching { BackupConfig.from(JSONObject(it)) }.getOrNull() }

    /** Stores the profile of its source and makes it the active one. */
    fun save(config: BackupConfig) {
        prefs.edit().putString("profile:${config.source}", config.json().toString()).putString("active", config.source).apply()
    }

    fun statusFor(config: BackupConfig, message: String, completedAt: String? = null) {
        prefs.edit().putString("status:${config.source}", message)
            .apply { if (completedAt != null) putString("completed:${config.source}", completedAt) }.apply()
    }
}
