package ru.calnerio.local

internal class EnterAuthenticatedAction(private val viewModel: MemoViewModel) {
    fun execute() {
        // Entering the authenticated state only calls forget on the device session.
        viewModel.deviceSession.forget()
    }
}
