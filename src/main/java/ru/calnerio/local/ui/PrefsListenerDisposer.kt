/*
 * Wraps a preference change listener as a Compose effect result, so the listener is unregistered
 * when the effect is disposed.
 */
package ru.calnerio.local.ui

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

import ru.calnerio.local.backup.BackupPreferences

/**
 * Снимает слушатель prefs при dispose'е эффекта.
 */
class PrefsListenerDisposer(
    private val preferences: BackupPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Removes only this exact listener instance; a listener that is not registered is ignored.
        preferences.prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
