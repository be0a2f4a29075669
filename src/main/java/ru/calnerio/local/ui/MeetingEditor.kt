/*
 * Edits one journal entry, or an AI observation stored as an entry, in a form seeded from a draft
 * staged earlier under the same id, or else from the entry passed in. Every field change rebuilds
 * the entry through form() and stages it with the base text. Saving, recording and audio import
 * all receive that same rebuilt entry and base text. Observations swap the number and supervision
 * controls for a question field and a placement dialog, whose pick sets the anchor and restages
 * the draft.
 */
package ru.calnerio.local.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.audio.RecordingService
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.storage.EditorDraft
import java.time.LocalDate

/**
 * Form for an entry's number, date, text and supervision flag. The form is kept as a draft on the
 * phone while typing; a draft left from an earlier visit fills the form again.
 */
@Composable
fun MeetingEditor(initial: Meeting, vm: MemoViewModel, close: () -> Unit) {
    val vault by vm.vault.collectAsState()
    val recording by RecordingService.state.collectAsState()
    // An entry counts as new until its id appears in the vault snapshot; that choice sets the
    // heading and whether the supervision box is offered.
    val isNew = vault.snapshot.meetings.none { it.id == initial.id }
    // Looked up once per entry id, so drafts staged while typing don't reseed the fields; all
    // field states below are keyed on the same id and start from the draft's entry when one
    // exists.
    val kept = remember(initial.id) { vm.editorDrafts.firstOrNull { it.meeting.id == initial.id } }
    val start = kept?.meeting ?: initial
    var number by remember(initial.id) { mutableStateOf(if (start.number == 0) "" else start.number.toString()) }
    var date by remember(initial.id) { mutableStateOf(start.date) }
    var text by remember(initial.id) { mutableStateOf(start.markdown) }
    var supervision by remember(initial.id) { mutableStateOf(start.supervision) }
    var question by remember(initial.id) { mutableStateOf(start.observation?.question.orEmpty()) }
    var anchor by remember(initial.id) { mutableStateOf(start.timelineAnchorId) }
    // Base text passed along with every staged draft, save, recording and import; it comes from
    // the kept draft when there is one, else from the entry's stored text.
    var baseText by remember(initial.id) { mutableStateOf(kept?.baseText ?: initial.markdown) }
    var ownRecording by remember(initial.id) { mutableStateOf(false) }
    val placementOpen = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Runs once per entry id and is handed the draft found at first composition.
    LaunchedEffect(initial.id) { MeetingEditorDraftCheck(ownRecording, initial, vm)(kept) }
    // Keyed on Unit, so it is set up once when the editor enters composition and disposed only
    // when the editor leaves it.
    DisposableEffect(Unit) { MeetingEditorDisposable(vm) }
    // While the view model is busy the handler is disabled, so back does not call close.
    BackHandler(enabled = !vm.busy, onBack = close)
    val anchorMeeting = anchor?.let { id -> vault.snapshot.meetings.firstOrNull { it.id == id } }
    // Spaces around the input are trimmed; anything not in ISO year-month-day form gives null,
    // which flags the date field and disables saving, recording and import.
    val parsedDate = runCatching { LocalDate.parse(date.trim()) }.getOrNull()
    // Supervision entries and observations always get number 0; otherwise the digits parse, so
    // "0042" gives 42 and "" gives 0. An unparsable date falls back to the entry's original date,
    // and the anchor date is empty when no anchor entry is found.
    fun form(): Meeting = start.copy(
        id = initial.id,
        number = if (supervision || initial.observation != null) 0 else number.toIntOrNull() ?: 0,
        date = parsedDate?.toString() ?: initial.date,
        markdown = text,
        supervision = supervision,
        observation = start.observation?.copy(question = question),
        timelineAnchorId = anchor,
        timelineAnchorDate = anchorMeeting?.date.orEmpty(),
    )
    // Called from every field change, so the staged draft mirrors the form after each edit.
    fun changed() {
        vm.stageEditorDraft(EditorDraft(form(), baseText))
    }
    // A cancelled picker gives null and nothing happens; after an import both the base text and
    // the text field take the saved entry's text.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.importAudioFromEditor(form(), baseText, uri) { saved -> baseText = saved.markdown; text = saved.markdown }
    }
    // The view model gets the base text from before this call; only afterwards does the base
    // become the current text.
    val startRecording = {
        ownRecording = true
        vm.recordFromEditor(form(), baseText)
        baseText = text
    }
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else vm.error = "Без доступа к микрофону запись невозможна"
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(if (isNew) "Новая запись" else "Изменить запись", style = MaterialTheme.typography.headlineSmall)
        // Observations get neither control, and the supervision box appears only for new entries,
        // so an existing entry keeps its flag.
        if (initial.observation == null) {
            if (isNew) Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(supervision, { supervision = it; changed() }, enabled = !vm.busy)
                Text("Супервизия")
            }
            // Non-digits are dropped and at most four digits kept, so "12a345" becomes "1234" and
            // toIntOrNull in form() cannot overflow.
            if (!supervision) OutlinedTextField(
                number,
                { number = it.filter(Char::isDigit).take(4); changed() },
                label = { Text("Номер встречи") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        } else {
            OutlinedTextField(question, { question = it; changed() }, label = { Text("Вопрос") }, modifier = Modifier.fillMaxWidth())
            TextButton(onClick = { placementOpen.value = true }) {
                Text(anchorMeeting?.let { "Место в журнале: перед ${it.entryLabel}" } ?: "Место в журнале: по дате записи")
            }
        }
        OutlinedTextField(
            date,
            { date = it; changed() },
            label = { Text("Дата (ГГГГ-ММ-ДД)") },
            isError = parsedDate == null,
            singleLine = true,
        )
        OutlinedTextField(
            text,
            { text = it; changed() },
            label = { Text("Текст") },
            modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp),
        )
        if (vm.draftStatus.isNotBlank()) Text(vm.draftStatus, style = MaterialTheme.typography.bodySmall, color = Muted)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // close is handed to the save as its completion callback rather than called here.
            TextButton(
                onClick = { vm.saveMeetingForm(form(), baseText) { close() } },
                enabled = !vm.busy && parsedDate != null,
            ) { Text("Сохранить") }
            // Pause and stop are on the app's recording bar while a recording runs.
            if (initial.observation == null) {
                // Permission is checked at tap time; both audio buttons stay off while any
                // recording is active or saving, because that state comes from RecordingService
                // rather than from this entry.
                TextButton(
                    onClick = {
                        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        if (granted) startRecording() else micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    },
                    enabled = !vm.busy && parsedDate != null && !recording.active && !recording.saving,
                ) { Text("● Записать аудио") }
                TextButton(
                    onClick = { importLauncher.launch(arrayOf("audio/*")) },
                    enabled = !vm.busy && parsedDate != null && !recording.active && !recording.saving,
                ) { Text("Добавить аудиофайл") }
            }
            TextButton(onClick = close, enabled = !vm.busy) { Text("Закрыть") }
        }
    }
    // The dialog reports an entry id, or null for placement by date; either becomes the anchor and
    // is staged at once.
    if (placementOpen.value) PlacementDialog(initial, vm, placementOpen) { anchor = it; changed() }
}

/** Where an observation stands in the journal: before one of the client's meetings, or by its date. */
@Composable
private fun PlacementDialog(initial: Meeting, vm: MemoViewModel, open: MutableState<Boolean>, select: (String?) -> Unit) {
    val vault by vm.vault.collectAsState()
    // Candidates are the client's entries other than observations and this entry itself,
    // recomputed when the snapshot or client changes.
    val candidates = remember(vault.snapshot, initial.clientId) {
        vault.snapshot.clientMeetings(initial.clientId).filter { it.observation == null && it.id != initial.id }
    }
    val pick: (String) -> Unit = remember(select) { { id -> select(id) } }
    AlertDialog(
        onDismissRequest = { open.value = false },
        title = JournalExportViewsLabels.placementTitle,
        text = {
            LazyColumn {
                items(candidates.size, key = { candidates[it].id }) { ObservationPlacementItem(this, it, candidates, pick, open) }
            }
        },
        confirmButton = {
            TextButton(onClick = { select(null); open.value = false }, content = JournalExportViewsLabels.byEntryDateButtonLabel)
        },
        dismissButton = { TextButton(onClick = { open.value = false }, content = JournalExportViewsLabels.closePlacementButtonLabel) },
    )
}
