/*
 * Applies the remember-unlock toggle: saves or forgets the device session, then persists the flag.
 */
package ru.calnerio.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateRememberUnlock(enabled: Boolean, model: MemoViewModel) {
    if (enabled) {
        // Only an opened vault is saved; demo passes "demo", others the folder URI, which must be
        // non-null.
        if (model.vault.value.opened) {
            model.repository.rememberSession(
                model.deviceSession,
                if (model.vault.value.demo) "demo" else requireNotNull(model.folderUri).toString()
            )
        }
    } else withContext(Dispatchers.IO) {
        updateRememberUnlockForget(model)
    }
    model.preferences.edit().putBoolean("rememberUnlock", enabled).apply()
    model.rememberUnlock = enabled
}
