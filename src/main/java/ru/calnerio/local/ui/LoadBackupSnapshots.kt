package ru.calnerio.local.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import ru.calnerio.local.backup.BackupConfig
import ru.calnerio.local.backup.BackupEngine

/**
 * Собирает конфиг из формы восстановления и читает список снимков, выкладывая итог в переданные
 * наружу состояния. Ошибка попадает в [localError], а [loading] сбрасывается в любом случае.
 */
suspend fun loadBackupSnapshots(
    context: Context,
    original: BackupConfig,
    provider: MutableState<String>,
    destination: MutableState<String>,
    login: MutableState<String>,
    secret: MutableState<String>,
    days: MutableIntState,
    wifi: MutableState<Boolean>,
    snapshots: MutableState<List<String>>,
    restoreConfig: MutableState<BackupConfig?>,
    localError: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        // If building the config or listing throws, snapshots and restoreConfig keep their
        // previous values.
        val config = buildConfig(original, provider, destination, login, secret, days, wifi)
        snapshots.value = BackupEngine(context).snapshots(config)
        restoreConfig.value = config
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing up as a form error.
        throw error
    } catch (error: Exception) {
        localError.value = error.message
    } finally {
        loading.value = false
    }
}
