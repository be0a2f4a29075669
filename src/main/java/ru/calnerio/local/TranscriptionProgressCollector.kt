/*
 * Applies transcription progress to the view model. The completed counter carries across
 * emissions. When it rises for the open vault, the account is reloaded, the UI is updated and a
 * forced sync is requested.
 */
package ru.calnerio.local

import kotlinx.coroutines.flow.FlowCollector

import ru.calnerio.local.audio.TranscriptionProgress

internal class TranscriptionProgressCollector(
    private val viewModel: MemoViewModel,
    private var completed: Long,
) : FlowCollector<TranscriptionProgress> {
    override suspend fun emit(progress: TranscriptionProgress) {
        // While the vault is closed, the counter still follows progress, so completions made then
        // never trigger a refresh later.
        if (!viewModel.vault.value.opened) {
            completed = progress.completed
            return
        }
        // Only progress reported for the currently open vault is shown.
        val active = viewModel.repository.vaultFingerprint()
        if (active == progress.fingerprint) {
            viewModel.transcribingAudioId = progress.audioId
            viewModel.transcriptionStatus = progress.message
            if (progress.completed > completed) {
                viewModel.site.refreshAccountFromDisk()
                viewModel.updateSiteUi()
                viewModel.requestAutoSync(force = true)
            }
        }
        completed = progress.completed
    }
}
