package ru.calnerio.local.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.JournalPresentation
import ru.calnerio.local.domain.Meeting

/** The clients tab: search, the clients newest first, a new client. */
@Composable
fun ClientsScreen(vm: MemoViewModel) {
    val vault by vm.vault.collectAsState()
    var creating by remember { mutableStateOf<Client?>(null) }
    val clients = remember(vault.snapshot, vm.clientsQuery) { vault.snapshot.newestClients(vm.clientsQuery) }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                vm.clientsQuery,
                { vm.clientsQuery = it },
                label = { Text("Поиск по имени или коду") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            TextButton(
                onClick = {
                    if (vm.allowNewClient()) {
                        try {
                            creating = Client(number = vault.snapshot.nextClientNumber(), name = "")
                        } catch (e: IllegalArgumentException) {
                            vm.error = e.message
                        }
                    }
                },
                enabled = !vm.busy,
            ) { Text("+ Клиент") }
        }
        if (clients.isEmpty()) Text(if (vm.clientsQuery.isBlank()) "Клиентов пока нет" else "Ничего не найдено", color = Muted)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val row = ClientItemContent(clients, vm, vault)
            items(clients.size, key = { clients[it].id }) { row(this, it) }
        }
    }
    creating?.let { ClientEditor(it, vm) { creating = null } }
}

internal suspend fun clientEffect(vm: MemoViewModel, c: Client) {
    vm.loadClientPreview(c.id, vm.journalSettings.previewLength)
}

internal fun clientClick(vm: MemoViewModel, c: Client) = OpenClientAction(vm, c).invoke()

@Composable
internal fun clientContent(c: Client, related: List<Meeting>, vm: MemoViewModel) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("${c.number} · ${c.name}", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
        val text = if (c.contentLoaded) c.description else c.preview
        if (text.isNotBlank()) Text(text.take(vm.journalSettings.previewLength), color = Muted)
        Text(
            "Записей: ${related.size}" + (related.firstOrNull()?.let { " · последняя ${it.date}" } ?: ""),
            style = MaterialTheme.typography.bodySmall,
            color = Muted,
        )
    }
}

/** Form for a client's code, name and description; saving closes it. */
@Composable
fun ClientEditor(client: Client, vm: MemoViewModel, close: () -> Unit) {
    var number by remember(client.id) { mutableStateOf(client.number.toString()) }
    var name by remember(client.id) { mutableStateOf(client.name) }
    var description by remember(client.id) { mutableStateOf(client.description) }
    val code = number.trim().toIntOrNull()
    AlertDialog(
        onDismissRequest = { if (!vm.busy) close() },
        title = { Text(if (client.name.isEmpty()) "Новый клиент" else "Клиент") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    number,
                    { number = it.filter(Char::isDigit).take(4) },
                    label = { Text("Код клиента") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                OutlinedTextField(name, { name = it }, label = { Text("Имя или псевдоним") }, singleLine = true)
                OutlinedTextField(description, { description = it }, label = { Text("Описание") }, minLines = 3)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { vm.save(client.copy(number = code ?: 0, name = name.trim(), description = description.trim()), close) },
                enabled = !vm.busy && code != null && code in 1..9999 && name.isNotBlank(),
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = close, enabled = !vm.busy) { Text("Отмена") } },
    )
}

/** The page of the client vm.clientId: details, its entries and the client's actions. */
@Composable
fun ClientScreen(vm: MemoViewModel) {
    val vault by vm.vault.collectAsState()
    val client = vault.snapshot.clients.firstOrNull { it.id == vm.clientId && !it.deleted } ?: return
    var editing by remember { mutableStateOf<Meeting?>(null) }
    var editClient by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var photos by remember { mutableStateOf(false) }
    var export by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var observing by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    editing?.let { MeetingEditor(it, vm) { editing = null }; return }
    observing?.let { ObservationEditor(client, it, vm) { observing = null }; return }
    val meetings = remember(vault.snapshot, client.id) { JournalPresentation.ordered(vault.snapshot.clientMeetings(client.id)) }
    val keys = rememberUpdatedState(meetings.map { it.id })
    val edit: (Meeting) -> Unit = remember(vm) { { m -> openEditor(vm, m) { editing = it } } }
    val add: (Client) -> Unit = remember(vm) { { c -> newEntry(vm, c)?.let { editing = it } } }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${client.number} · ${client.name}", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            TextButton(onClick = { add(client) }, enabled = !vm.busy) { Text("+ Встреча") }
            Box {
                IconButton(onClick = { menu = true }, Modifier.semantics { contentDescription = "Действия с клиентом" }, content = overflowMenuIcon)
                DropdownMenu(menu, { menu = false }) {
                    DropdownMenuItem(text = addSupervisionLabel, onClick = { menu = false; newEntry(vm, client, supervision = true)?.let { editing = it } })
                    DropdownMenuItem(text = aiReviewLabel, onClick = { menu = false; observing = OBSERVATION_ANALYSIS })
                    DropdownMenuItem(text = historySummaryLabel, onClick = { menu = false; observing = OBSERVATION_SUMMARY })
                    DropdownMenuItem(text = addOtherAiAnswerLabel, onClick = { menu = false; observing = OBSERVATION_EXTERNAL })
                    DropdownMenuItem(text = clientPhotosLabel, onClick = { menu = false; photos = true })
                    DropdownMenuItem(text = shareJournalFileLabel, onClick = { menu = false; export = true })
                    DropdownMenuItem(text = { Text("Изменить клиента") }, onClick = { menu = false; editClient = true })
                    DropdownMenuItem(text = { Text("Удалить клиента") }, onClick = { menu = false; deleting = true })
                }
            }
        }
        val description = if (client.contentLoaded) client.description else client.preview
        if (description.isNotBlank()) Text(description)
        if (meetings.isEmpty()) Text("Записей пока нет", color = Muted)
        val row = JournalPageItem(meetings, mapOf(client.id to client), vm.journalSettings, vm, edit, add, listState, keys)
        LazyColumn(Modifier.weight(1f), listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(meetings.size, key = { meetings[it].id }) { row(this, it) }
        }
    }
    if (editClient) ClientEditor(client, vm) { editClient = false }
    if (photos) ClientPhotos(client, vault.snapshot.meetings, vm) { photos = false }
    if (export) JournalExportDialog(client, meetings, vm) { export = false }
    if (deleting) PasswordDialog(
        "Удалить клиента?",
        "Клиент ${client.number} и все его записи, аудио и фотографии будут удалены из рабочей папки.",
        vault.demo,
        vm.busy,
        { deleting = false },
    ) { vm.deleteClient(client.id, it) { deleting = false } }
}
