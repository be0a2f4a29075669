/*
 * Deletes a client by id through the repository, passing a char-array copy of the password, then
 * calls done.
 */
package ru.calnerio.local

internal class DeleteClientAction(
    private val password: String,
    private val viewModel: MemoViewModel,
    private val id: String,
    private val done: () -> Unit,
) {
    suspend fun execute() {
        val cs = password.toCharArray()
        try {
            viewModel.repository.deleteClient(id, cs)
            // Only deleting the client currently open restores the previous screen; if
            // deleteClient throws, this and done are skipped.
            if (viewModel.clientId == id) viewModel.restorePreviousScreen()
            done()
        } finally {
            // Wipe the password copy once the operation is over.
            cs.fill('\u0000')
        }
    }
}
