package ru.calnerio.local.ui

import androidx.compose.runtime.DisposableEffectResult

import ru.calnerio.local.MemoViewModel

/**
 * При уходе из редактора сбрасывает накопленный черновик через ViewModel.
 */
internal class MeetingEditorDisposable(
    private val vm: MemoViewModel,
) : DisposableEffectResult {
    /**
     * Runs whenever the effect leaves composition, so every exit flushes the draft.
     */
    override fun dispose() {
        vm.flushEditorDraft()
    }
}
