/*
 * Draws the journal as a searchable, paged list of entries from all clients. It has a menu to
 * start a new entry and an editor that replaces the list while open. The screen filters the vault
 * snapshot by the query, slices out one page and asks the view model for that page's previews.
 * Entries known only by summary are loaded through the view model before editing or playback. A
 * row notes a scroll-restore callback before opening the editor and passes it up through a
 * composition local, and the screen runs it when the list returns.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.ArchiveSnapshot
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.JournalPresentation
import ru.calnerio.local.domain.Meeting

/** The journal tab: every entry of the working folder, newest first, in pages. */
@Composable
fun JournalScreen(vm: MemoViewModel) {
    val vault by vm.vault.collectAsState()
    var editing by remember { mutableStateOf<Meeting?>(null) }
    val listState = rememberLazyListState()
    val restore = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Keyed on whether the editor is closed, so it reruns on each switch between list and editor.
    // When the list shows, it runs the callback a row noted. Every run clears that callback, so it
    // is used at most once.
    LaunchedEffect(editing == null) {
        if (editing == null) restore.value?.invoke()
        restore.value = null
    }
    // The editor takes over the whole screen. Returning here skips composing the list while the
    // editor is open.
    editing?.let { MeetingEditor(it, vm) { editing = null }; return }
    val snapshot = vault.snapshot
    val settings = vm.journalSettings
    val entries = remember(snapshot, vm.journalQuery) { JournalPresentation.entries(snapshot, vm.journalQuery) }
    val perPage = settings.recordsPerPage
    // Ceiling division with at least one page; it assumes recordsPerPage is positive. For example,
    // 25 entries at 10 per page give (25 + 9) / 10 = 3 pages, and no entries still give 1 page.
    val totalPages = maxOf(1, (entries.size + perPage - 1) / perPage)
    // The stored page is clamped here, not rewritten. A stored 5 with 3 pages shows index 2, the
    // last page.
    val page = vm.journalPage.coerceIn(0, totalPages - 1)
    // Page index 2 at 10 per page takes entries 20 to 29. The last page may hold fewer.
    val pageItems = entries.drop(page * perPage).take(perPage)
    // Keyed on the page's ids and the preview length, so previews reload when either changes, not
    // on every recomposition.
    LaunchedEffect(pageItems.map { it.id }, settings.previewLength) { vm.loadJournalPreviews(pageItems, settings.previewLength) }
    val clients = remember(snapshot) { snapshot.clients.associateBy { it.id } }
    // Gives the row factory a State that always holds the current page's ids, read when used
    // rather than when captured.
    val keys = rememberUpdatedState(pageItems.map { it.id })
    // Remembered per view model, so these callbacks keep one identity across recompositions. They
    // set editing, which is itself a state. The add callback leaves the editor closed when
    // newEntry returns null.
    val edit: (Meeting) -> Unit = remember(vm) { { m -> openEditor(vm, m) { editing = it } } }
    val add: (Client) -> Unit = remember(vm) { { c -> newEntry(vm, c)?.let { editing = it } } }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (vm.backupReminder) BackupReminder(vm)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                vm.journalQuery,
                vm::updateJournalQuery,
                label = { Text("Поиск по клиенту") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            NewEntryMenu(JournalPresentation.recentClients(snapshot, settings.recentClients), add)
        }
        if (entries.isEmpty()) Text(if (vm.journalQuery.isBlank()) "Записей пока нет. Добавьте клиента на вкладке «Клиенты»." else "Ничего не найдено", color = Muted)
        val row = JournalPageItem(pageItems, clients, settings, vm, edit, add, listState, keys)
        CompositionLocalProvider(LocalScrollRestore provides restore) {
            LazyColumn(Modifier.weight(1f), listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keyed by meeting id, so a row's state follows its entry as the page changes.
                items(pageItems.size, key = { pageItems[it].id }) { row(this, it) }
            }
        }
        if (totalPages > 1) Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            // Indices are zero-based, so each button shows p + 1. The current page's button is
            // disabled.
            JournalPresentation.navigationPages(page, totalPages, settings.navigationPages).forEach { p ->
                TextButton(onClick = { vm.journalPage = p }, enabled = p != page) { Text("${p + 1}") }
            }
        }
    }
}

@Composable
private fun BackupReminder(vm: MemoViewModel) {
    Card(colors = CardDefaults.cardColors(containerColor = SoftTeal)) {
        Column(Modifier.padding(12.dp)) {
            Text("Резервной копии этой рабочей папки давно не было. Настройте резервные копии в настройках.")
            TextButton(onClick = remember(vm) { DismissBackupReminderAction(vm) }) { Text("Понятно") }
        }
    }
}

@Composable
private fun NewEntryMenu(recent: List<Client>, add: (Client) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        // Disabled when there are no recent clients, so the menu never opens empty. Choosing a
        // client closes the menu before add runs.
        TextButton(onClick = { open = true }, enabled = recent.isNotEmpty()) { Text("+ Запись") }
        DropdownMenu(open, { open = false }) {
            recent.forEach { c ->
                DropdownMenuItem(text = { Text("${c.number} · ${c.name}") }, onClick = { open = false; add(c) })
            }
        }
    }
}

/** One journal row: client, entry label and date, preview and the row's actions. */
@Composable
fun JournalEntry(
    client: Client,
    meeting: Meeting,
    previewLength: Int,
    onPlay: () -> Unit,
    onClient: () -> Unit,
    onEdit: () -> Unit,
    onAdd: () -> Unit,
    noteScrollPosition: () -> () -> Unit,
    onSelect: () -> Unit,
) {
    // Before the editor opens, the list's top row is noted; the journal returns to it afterwards.
    val restore = LocalScrollRestore.current
    // Once the full text is loaded, the preview is derived from its markdown. Until then the
    // stored summary is shown.
    val preview = if (meeting.contentLoaded) JournalPresentation.plainPreview(meeting.markdown) else meeting.preview
    Card(Modifier.fillMaxWidth().clickable(onClick = onSelect)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "${client.number} · ${client.name}",
                color = Teal,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(onClick = onClient),
            )
            Text("${meeting.entryLabel} · ${JournalPresentation.timelineDate(meeting)}", style = MaterialTheme.typography.titleMedium)
            if (preview.isNotBlank()) Text(preview.take(previewLength), style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (meeting.audioCount > 0) TextButton(onClick = onPlay) { Text("▶ Аудио · ${meeting.audioCount}") }
                // The scroll position is noted before onEdit, since the editor may replace the
                // list as soon as onEdit runs.
                TextButton(onClick = { restore.value = noteScrollPosition(); onEdit() }) { Text("Изменить") }
                TextButton(onClick = { restore.value = noteScrollPosition(); onAdd() }) { Text("+ Новая запись") }
            }
        }
    }
}

private val LocalScrollRestore = staticCompositionLocalOf { mutableStateOf<(() -> Unit)?>(null) }

/** Plays the entry's first audio reflection, loading the entry first if only its summary is known. */
internal class JournalPlayAction(
    private val vm: MemoViewModel,
    private val meeting: Meeting,
) : () -> Unit {
    override fun invoke() {
        // Looks in the current vault snapshot for a fully loaded copy of this meeting. If there is
        // one, it plays that copy's first audio reflection, or nothing if it has none.
        val loaded = vm.vault.value.snapshot.meetings.firstOrNull { it.id == meeting.id && it.contentLoaded }
        if (loaded != null) {
            loaded.audioReflections.firstOrNull()?.let(vm::play)
            return
        }
        // play runs its own operation, so it waits until the loading one has finished.
        WithMeetingAction(vm, meeting).invoke {
            vm.viewModelScope.launch {
                // snapshotFlow emits vm.busy again whenever that Compose state changes, and first
                // suspends until it gets false.
                snapshotFlow { vm.busy }.first { !it }
                // Looks the meeting up again instead of using the captured one, so the version
                // present after loading is played.
                vm.vault.value.snapshot.meetings.firstOrNull { it.id == meeting.id }?.audioReflections?.firstOrNull()?.let(vm::play)
            }
        }
    }
}

/** Opens the editor for a meeting, loading its text first when only its summary is known. */
internal fun openEditor(vm: MemoViewModel, m: Meeting, open: (Meeting) -> Unit) {
    // A loaded meeting opens at once. Any other meeting is passed by id to vm.withMeeting together
    // with the callback.
    if (m.contentLoaded) open(m) else vm.withMeeting(m.id, open)
}

/** A new entry for the client (or a supervision), if the folder's access allows one. */
internal fun newEntry(vm: MemoViewModel, c: Client, supervision: Boolean = false): Meeting? {
    // Returns null without creating anything when the view model disallows new entries.
    if (!vm.allowNewEntry()) return null
    val snapshot: ArchiveSnapshot = vm.vault.value.snapshot
    return try {
        // Supervisions get no number. Other entries take the client's next meeting number from the
        // current snapshot.
        if (supervision) Meeting(clientId = c.id, supervision = true)
        else Meeting(clientId = c.id, number = snapshot.nextMeetingNumber(c.id))
    } catch (e: IllegalArgumentException) {
        vm.error = e.message
        null
    }
}
