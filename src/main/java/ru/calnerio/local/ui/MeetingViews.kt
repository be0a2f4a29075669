/*
 * Shows one non-deleted entry with its client header, text, photos and audio reflections, and
 * sends observations to ObservationScreen instead. Local state decides what covers the page: the
 * editor replaces it entirely while set, and the entry delete, audio delete and rename states each
 * open a dialog after the column. Recording, import, export and transcription go to the view
 * model. The record buttons read RecordingService's shared state, so none starts during another
 * recording or save.
 */
package ru.calnerio.local.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.audio.RecordingService
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.Reflection

/** The page of the entry vm.meetingId: text, photos, audio reflections and the entry's actions. */
@Composable
fun MeetingScreen(vm: MemoViewModel) {
    val vault by vm.vault.collectAsState()
    // Nothing is shown when the id is missing or the entry is deleted.
    val meeting = vault.snapshot.meetings.firstOrNull { it.id == vm.meetingId && !it.deleted } ?: return
    // Observations get their own page, so the rest of this function handles ordinary entries only.
    if (meeting.observation != null) return ObservationScreen(vm, meeting)
    val client = vault.snapshot.clients.firstOrNull { it.id == meeting.clientId }
    val recording by RecordingService.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var editing by remember { mutableStateOf<Meeting?>(null) }
    var deleting by remember { mutableStateOf(false) }
    var deleteAudio by remember { mutableStateOf<Reflection?>(null) }
    var renameAudio by remember { mutableStateOf<Reflection?>(null) }
    // A cancelled picker returns null and does nothing; a chosen file is imported straight into
    // this entry.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.importAudio(meeting.id, uri)
    }
    // The suggested file name is the entry label and date with a .md extension.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/markdown")) { uri ->
        if (uri != null) vm.exportText(uri, meeting)
    }
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.record(meeting.id) else vm.error = "Без доступа к микрофону запись невозможна"
    }
    // While an entry is being edited the editor takes the whole page and the return skips the
    // rest; closing it clears editing and brings the page back.
    editing?.let { MeetingEditor(it, vm) { editing = null }; return }
    // Remembered per entry id, so every reflection row gets the same lambda across recompositions.
    val transcribe: (Reflection) -> Unit = remember(meeting.id) { { r -> vm.transcribe(meeting.id, r.id) } }
    // Keyed on the whole entry value, since the lambda captures that entry and passes it to
    // shareAudio.
    val share: (Reflection) -> Unit = remember(meeting) {
        { r -> vm.shareAudio(meeting, r) { context.startActivity(Intent.createChooser(it, "Поделиться аудио")) } }
    }
    val rename: (Reflection) -> Unit = remember { { r -> renameAudio = r } }
    val delete: (Reflection) -> Unit = remember { { r -> deleteAudio = r } }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        client?.let {
            Text(
                "${it.number} · ${it.name}",
                color = Teal,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { vm.showClient(it.id) },
            )
        }
        Text("${meeting.entryLabel} · ${meeting.date}", style = MaterialTheme.typography.headlineSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The entry to edit comes back through the callback and is stored in editing.
            TextButton(onClick = { openEditor(vm, meeting) { editing = it } }, enabled = !vm.busy) { Text("Изменить") }
            TextButton(onClick = { exportLauncher.launch("${meeting.entryLabel} ${meeting.date}.md") }, enabled = !vm.busy) { Text("Экспорт .md") }
            TextButton(onClick = { deleting = true }, enabled = !vm.busy) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
        }
        MeetingText(meeting, vm)
        HorizontalDivider()
        MeetingPhotos(meeting, vm)
        HorizontalDivider()
        Text("Аудиорефлексии · ${meeting.audioReflections.size}", style = MaterialTheme.typography.titleLarge)
        // Pause and stop are on the app's recording bar while a recording runs.
        Row {
            // Permission is checked at tap time and requested only when missing; both audio
            // buttons stay off while any recording is active or being saved.
            TextButton(
                onClick = {
                    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    if (granted) vm.record(meeting.id) else micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                },
                enabled = !vm.busy && !recording.active && !recording.saving,
            ) { Text("● Записать") }
            TextButton(
                onClick = { importLauncher.launch(arrayOf("audio/*")) },
                enabled = !vm.busy && !recording.active && !recording.saving,
            ) { Text("Добавить аудиофайл") }
        }
        // A recording error is shown only when the recording it belongs to is this entry's.
        recording.error?.takeIf { recording.meetingId == meeting.id }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // key(r.id) ties each row's remembered actions flag to its reflection, so reordering or
        // removing reflections doesn't move one row's flag to another.
        meeting.audioReflections.forEach { r ->
            key(r.id) {
                val actions = remember { mutableStateOf(false) }
                Column { AudioReflectionContent(r, vm, !vm.busy, actions, transcribe, share, rename, delete)(this) }
            }
        }
    }
    // Whatever the dialog passes on confirm goes to deleteMeeting, and the dialog closes from that
    // call's completion callback.
    if (deleting) PasswordDialog(
        "Удалить запись?",
        "${meeting.entryLabel} от ${meeting.date} с аудио и фотографиями будет удалена из рабочей папки.",
        vault.demo,
        vm.busy,
        { deleting = false },
    ) { vm.deleteMeeting(meeting.id, it) { deleting = false } }
    deleteAudio?.let { r ->
        PasswordDialog(
            "Удалить аудио?",
            "${r.displayTitle()} будет удалена из рабочей папки.",
            vault.demo,
            vm.busy,
            { deleteAudio = null },
        ) { vm.deleteReflection(meeting.id, r.id, it) { deleteAudio = null } }
    }
    // The rename field starts from the current display title, is remembered per reflection id and
    // is capped at 200 characters while typing.
    renameAudio?.let { r ->
        var title by remember(r.id) { mutableStateOf(r.displayTitle()) }
        AlertDialog(
            onDismissRequest = { renameAudio = null },
            title = { Text("Название аудио") },
            text = { OutlinedTextField(title, { title = it.take(200) }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    renameAudio = null
                    scope.launch {
                        // The dialog closes before the update runs; a failure goes to vm.error,
                        // with a fallback message when the exception has none.
                        try {
                            // The stored title is trimmed, and the copy keeps the reflection's
                            // other fields.
                            vm.repository.updateReflection(meeting.id, r.id) { it.copy(title = title.trim()) }
                        } catch (e: Exception) {
                            vm.error = e.message ?: "Не удалось переименовать аудио"
                        }
                    }
                }, enabled = !vm.busy) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { renameAudio = null }) { Text("Отмена") } },
        )
    }
}
