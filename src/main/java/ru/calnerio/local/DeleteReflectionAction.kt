/*
 * Removes one reflection from a meeting through the repository with a temporary password char
 * array, then calls done.
 */
package ru.calnerio.local

internal class DeleteReflectionAction(private val password: String, private val viewModel: MemoViewModel, private val meeting: String, private val reflection: String, private val done: () -> Unit) {
    suspend fun execute() {
        val cs = password.toCharArray()
        try {
            viewModel.repository.deleteReflection(meeting, reflection, cs)
            // Runs only after deleteReflection returns; a thrown exception reaches the caller
            // without it.
            done()
        } finally {
            // Wipe the password copy once the operation is over.
            cs.fill('\u0000')
        }
    }
}
