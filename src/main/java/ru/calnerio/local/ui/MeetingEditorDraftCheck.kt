/*
 * Decides what happens to a stored editor draft. The draft is staged in the view model if its
 * markdown differs from its base text, or if its number, date, observation question or timeline
 * anchor differs from the current meeting. Otherwise it is discarded by the meeting's id. A null
 * draft, or ownRecording set to true, changes nothing.
 */
package ru.calnerio.local.ui

import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.storage.EditorDraft

/**
 * Сверяет найденный черновик с текущей встречей и при расхождении передаёт его
 * во ViewModel для восстановления; иначе черновик удаляется.
 */
internal class MeetingEditorDraftCheck(
    private val ownRecording: Boolean,
    private val initial: Meeting,
    private val vm: MemoViewModel,
) {
    suspend operator fun invoke(draft: EditorDraft?) {
        if (draft != null && !ownRecording) {
            when {
                draft.meeting.markdown != draft.baseText ||
                    draft.meeting.number != initial.number ||
                    draft.meeting.date != initial.date -> {
                    vm.stageEditorDraft(draft)
                    // Returning here keeps a staged draft from reaching the discard step below.
                    return
                }
                draft.meeting.observation?.question !=
                    initial.observation?.question ||
                    draft.meeting.timelineAnchorId != initial.timelineAnchorId -> {
                    vm.stageEditorDraft(draft)
                    return
                }
            }
        }
        if (draft != null && !ownRecording) {
            vm.discardEditorDraft(initial.id)
        }
    }
}
