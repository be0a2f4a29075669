/*
 * Lets the user pick which of a client's entries to export and whether the file names the client,
 * then shares the file through the system chooser after a warning. The selection is one state
 * holding a set of meeting ids, shared by the select-all and clear buttons and by the per-row
 * content. The share button only raises the warning. Only its confirm button calls
 * vm.shareClientJournal, whose callback hands over the Intent that is wrapped in a chooser.
 */
package ru.calnerio.local.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting

/** Shares the chosen entries of a client's journal as one unencrypted text file. */
@Composable
fun JournalExportDialog(client: Client, meetings: List<Meeting>, vm: MemoViewModel, close: () -> Unit) {
    val context = LocalContext.current
    // Starts with every entry selected. It is keyed on client.id, so switching client resets the
    // selection, while a changed meetings list keeps it.
    val selected = remember(client.id) { mutableStateOf(meetings.map { it.id }.toSet()) }
    var includeName by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    // Row content is rebuilt when the meetings list changes and gets the same selection state.
    // Checks in rows and the two buttons above therefore edit one set.
    val item = remember(meetings) { JournalExportItemContent(meetings, vm, selected) }
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth().fillMaxHeight(.9f).padding(12.dp), MaterialTheme.shapes.large) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Журнал клиента ${client.number} · файл", style = MaterialTheme.typography.titleLarge)
                Row {
                    TextButton(onClick = { selected.value = meetings.map { it.id }.toSet() }, content = JournalExportViewsLabels.selectAllButtonLabel)
                    TextButton(onClick = { selected.value = emptySet() }, content = JournalExportViewsLabels.clearSelectionButtonLabel)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(includeName, { includeName = it })
                    Text("Указать в файле имя клиента")
                }
                LazyColumn(Modifier.weight(1f)) {
                    // Rows are keyed by meeting id, so ids must be unique. Each row is drawn by
                    // calling the content with the item scope and the index.
                    items(meetings.size, key = { meetings[it].id }) { item(this, it) }
                }
                Row {
                    // Disabled while the view model is busy or nothing is selected, so no share
                    // starts with an empty selection.
                    TextButton(
                        onClick = { confirm = true },
                        enabled = !vm.busy && selected.value.isNotEmpty(),
                        content = JournalExportViewsLabels.shareFileButtonLabel,
                    )
                    TextButton(onClick = close, content = JournalExportViewsLabels.closeButtonLabel)
                }
            }
        }
    }
    // The warning is drawn outside the full-screen Dialog. Dismissing or cancelling just lowers
    // the flag, and confirm lowers it before starting the export.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        title = JournalExportViewsLabels.unencryptedFileTitle,
        text = { Text("Файл не зашифрован: тот, кто его получит, прочтёт выбранные записи.") },
        confirmButton = {
            TextButton(
                onClick = {
                    confirm = false
                    vm.shareClientJournal(client, selected.value, includeName) {
                        // Starts the chooser from the context captured at composition, around the
                        // Intent the callback supplies.
                        context.startActivity(Intent.createChooser(it, "Поделиться журналом"))
                    }
                },
                content = JournalExportViewsLabels.continueButtonLabel,
            )
        },
        dismissButton = { TextButton(onClick = { confirm = false }, content = JournalExportViewsLabels.cancelButtonLabel) },
    )
}
