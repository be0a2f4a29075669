package ru.calnerio.local.storage

import android.content.Context
import org.json.JSONObject
import ru.calnerio.local.domain.JournalSettings

/** Настройки журнала на этом телефоне и настройки обработки для каждого аккаунта сайта. */
class JournalPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("journal-settings", Context.MODE_PRIVATE)

    fun read(): JournalSettings {
        val defaults = JournalSettings()
        return JournalSettings(
            recordsPerPage = prefs.getInt("recordsPerPage", defaults.recordsPerPage),
            navigationPages = prefs.getInt("navigationPages", defaults.navigationPages),
            recentClients = prefs.getInt("recentClients", defaults.recentClients),
            previewLength = prefs.getInt("previewLength", defaults.previewLength),
            cleanTranscript = prefs.getBoolean("cleanTranscript", defaults.cleanTranscript),
            autoTranscribe = prefs.getBoolean("autoTranscribe", defaults.autoTranscribe),
            keepAudioAfterTranscription = prefs.getBoolean("keepAudioAfterTranscription", defaults.keepAudioAfterTranscription),
            speechProvider = prefs.getString("speechProvider", null) ?: defaults.speechProvider,
            cleanerProvider = prefs.getString("cleanerProvider", null) ?: defaults.cleanerProvider,
            photoProvider = prefs.getString("photoProvider", null) ?: defaults.photoProvider,
        )
    }

    /** Проверяет настройки ([JournalSettings.validate]) и сохраняет их. */
    fun write(settings: JournalSettings) {
        settings.validate()
        check(
            prefs.edit()
                .putInt("recordsPerPage", settings.recordsPerPage)
                .putInt("navigationPages", settings.navigationPages)
                .putInt("recentClients", settings.recentClients)
                .putInt("previewLength", settings.previewLength)
                .putBoolean("cleanTranscript", settings.cleanTranscript)
                .putBoolean("autoTranscribe", settings.autoTranscribe)
                .putBoolean("keepAudioAfterTranscription", settings.keepAudioAfterTranscription)
                .putString("speechProvider", settings.speechProvider)
                .putString("cleanerProvider", settings.cleanerProvider)
                .putString("photoProvider", settings.photoProvider)
                .commit()
        )
    }

    fun writeProcessing(accountId: String, settings: JournalSettings) {
        settings.validate()
        val value = JSONObject()
            .put("cleanTranscript", settings.cleanTranscript)
            .put("speechProvider", settings.speechProvider)
            .put("cleanerProvider", settings.cleanerProvider)
            .put("photoProvider", settings.photoProvider)
        check(prefs.edit().putString("processing:$accountId", value.toString()).commit())
    }

    /** Настройки обработки аккаунта поверх [fallback]; без сохранённых — сам [fallback]. */
    fun processing(accountId: String, fallback: JournalSettings): JournalSettings {
        val value = prefs.getString("processing:$accountId", null)?.let(::JSONObject) ?: return fallback
        return fallback.copy(
            cleanTranscript = value.optBoolean("cleanTranscript", fallback.cleanTranscript),
            speechProvider = value.optString("speechProvider", fallback.speechProvider),
            cleanerProvider = value.optString("cleanerProvider", fallback.cleanerProvider),
            photoProvider = value.optString("photoProvider", fallback.photoProvider),
        )
    }
}
