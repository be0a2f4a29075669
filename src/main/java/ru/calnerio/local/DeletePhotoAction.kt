/*
 * Removes one photo of a meeting through the repository using a temporary char-array copy of the
 * password, then calls done.
 */
package ru.calnerio.local

internal class DeletePhotoAction(private val password: String, private val viewModel: MemoViewModel, private val meetingId: String, private val photoId: String, private val done: () -> Unit) {
    suspend fun execute() {
        val cs = password.toCharArray()
        try {
            viewModel.repository.deletePhoto(meetingId, photoId, cs)
            // Reached only when deletePhoto returns normally.
            done()
        } finally {
            // Wipe the password copy once the operation is over.
            cs.fill('\u0000')
        }
    }
}
