/*
 * Forgets the saved device session when remembering unlock is turned off.
 */
package ru.calnerio.local

internal fun updateRememberUnlockForget(model: MemoViewModel): Unit {
    model.deviceSession.forget()
}
