/*
 * Deletes a meeting by id through the repository, passing a char-array copy of the password, then
 * calls done.
 */
package ru.calnerio.local

internal class DeleteMeetingAction(
    private val password: String,
    private val viewModel: MemoViewModel,
    private val id: String,
    private val done: () -> Unit,
) {
    suspend fun execute() {
        val cs = password.toCharArray()
        try {
            viewModel.repository.deleteMeeting(id, cs)
            // The previous screen comes back only when the deleted meeting is the open one; a
            // throw skips this and done.
            if (viewModel.meetingId == id) viewModel.restorePreviousScreen()
            done()
        } finally {
            // Wipe the password copy once the operation is over.
            cs.fill('\u0000')
        }
    }
}
