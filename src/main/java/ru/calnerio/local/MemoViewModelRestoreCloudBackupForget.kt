/*
 * Clears the model's saved device session through its forget call.
 */
package ru.calnerio.local

internal fun restoreCloudBackupForget(model: MemoViewModel): Unit {
    model.deviceSession.forget()
}
