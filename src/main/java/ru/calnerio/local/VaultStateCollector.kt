/*
 * Asks for automatic transcription each time the vault state flow emits; the emitted state itself
 * is not read.
 */
package ru.calnerio.local

import kotlinx.coroutines.flow.FlowCollector

import ru.calnerio.local.storage.VaultState

internal class VaultStateCollector(private val viewModel: MemoViewModel) : FlowCollector<VaultState> {
    override suspend fun emit(state: VaultState) {
        viewModel.requestAutoTranscription()
    }
}
