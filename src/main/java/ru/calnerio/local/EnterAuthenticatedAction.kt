package ru.calnerio.local

internal class EnterAuthenticatedAction(private val viewModel: MemoViewModel) {
    fun execute() {
        // When the remembered unlock cannot be resumed, only the device session is forgotten.
        viewModel.deviceSession.forget()
    }
}
