/*
 * Renders one journal row of a lazy list. It takes the meeting at the given index, looks up its
 * client, builds callback objects bound to both and hands everything to JournalEntry. Each
 * callback is remembered with the values it captures as keys, so it is rebuilt only when those
 * inputs change and otherwise keeps the same instance across recompositions.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.JournalSettings
import ru.calnerio.local.domain.Meeting

internal class JournalPageItem(
    private val items: List<Meeting>,
    private val clients: Map<String, Client>,
    private val settings: JournalSettings,
    private val vm: MemoViewModel,
    private val edit: (Meeting) -> Unit,
    private val add: (Client) -> Unit,
    private val listState: LazyListState,
    private val currentItemKeys: State<List<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws here.
        val meeting = items[index]
        // A meeting whose clientId has no entry in clients makes the item draw nothing instead of
        // failing.
        val client =
            clients[meeting.clientId] ?: return
        val previewLength = settings.previewLength
        val onPlay = remember(vm, meeting) { JournalPlayAction(vm, meeting) }
        val onClient = remember(vm, client) { OpenClientAction(vm, client) }
        val onEdit = remember(edit, meeting) { EditMeetingAction(edit, meeting) }
        val onAdd = remember(add, client) { AddClientAction(add, client) }
        val noteScrollPosition = remember(listState, currentItemKeys) { ScrollRestoreFactory(listState, currentItemKeys) }
        val onSelect = remember(vm, meeting) { OpenMeetingAction(vm, meeting) }
        JournalEntry(client, meeting, previewLength, onPlay, onClient, onEdit, onAdd, noteScrollPosition, onSelect)
    }
}
