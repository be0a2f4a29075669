/*
 * Compose screens for a support chat, with all data and actions coming from MemoViewModel.
 * SupportScreen reads the view model's support state and picks one of three layouts. A signed-out
 * user sees a login prompt. An admin with no chosen peer sees a searchable, paged contact inbox.
 * Anyone else sees one conversation: SupportComposer for the draft, then the history, then a
 * button for older messages. SupportComposer holds no state of its own, and SupportRow draws a
 * single entry line.
 */
package ru.calnerio.local.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.calnerio.local.MemoViewModel

/**
 * The caller owns the draft and gets each edit through change. The field is disabled while sending
 * so the text cannot change during a send.
 */
@Composable
fun SupportComposer(
    text: String,
    change: (String) -> Unit,
    send: () -> Unit,
    sending: Boolean,
    canSend: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // With minLines 3, maxLines 5 and a 112dp minimum height, the field starts at three lines,
        // grows to five, then scrolls.
        OutlinedTextField(
            value = text,
            onValueChange = change,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 112.dp)
                    .testTag("support-input"),
            enabled = !sending,
            label = { Text("Сообщение") },
            placeholder = { Text("Что можно улучшить?") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            singleLine = false,
            minLines = 3,
            maxLines = 5,
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Sending needs all three conditions: canSend, text that is not blank, and no send in
            // progress. A draft of only spaces keeps the button disabled.
            Button(onClick = send, enabled = canSend && text.isNotBlank() && !sending) {
                Text(if (sending) "Отправляем…" else "Отправить")
            }
        }
        Text(
            "Не указывайте пароли и данные клиентов.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun SupportScreen(vm: MemoViewModel) {
    // Both values live only in this composition, so the dialog flag and the search text are lost
    // when the screen leaves.
    var showLogin by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    // An admin with no peer is in the inbox and an admin with a peer is in a chat. A non-admin is
    // in neither, but still gets the conversation branch.
    val inbox = vm.supportIsAdmin && vm.supportPeer == null
    val inChat = vm.supportIsAdmin && vm.supportPeer != null
    // For an admin, Back in a chat clears the peer and returns to the inbox. For everyone else the
    // handler is disabled and Back behaves normally.
    BackHandler(enabled = inChat) { vm.chooseSupportPeer(null) }
    // This restarts whenever the login or the peer id changes. It loads contacts for the current
    // search in the inbox and the conversation otherwise, and does nothing while signed out.
    LaunchedEffect(vm.siteEmail, vm.supportPeer?.id) {
        if (vm.siteEmail != null) if (inbox) vm.refreshSupportContacts(search) else vm.refreshSupport()
    }
    // Poll the open conversation every 30 seconds.
    LaunchedEffect(vm.siteEmail, vm.supportPeer?.id) {
        // This loop shares keys with the load above, so a key change cancels it and starts a new
        // one, and only one poll runs at a time. It stops once siteEmail is null and never runs in
        // the inbox.
        while (vm.siteEmail != null && !inbox) {
            delay(30_000)
            vm.refreshSupport(silent = true)
        }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding().padding(horizontal = 12.dp),
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "heading") { Text(if (vm.supportIsAdmin) "Сообщения" else "Сообщения администратору", style = MaterialTheme.typography.titleLarge) }
        if (vm.siteEmail == null) {
            item(key = "login") {
                Column(verticalArrangement = Arrangement.Top) {
                    Text("Войдите в аккаунт CalneRio, чтобы написать сообщение.")
                    Button(onClick = { showLogin = true }) {
                        Text("Обратиться")
                    }
                }
            }
        } else if (inbox) {
            item(key = "search") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Typing only updates the local text, and the contact list changes only when
                    // Найти is pressed. Pasting 150 characters keeps the first 100.
                    OutlinedTextField(
                        value = search,
                        onValueChange = { search = it.take(100) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Поиск клиента") },
                        singleLine = true,
                    )
                    Button(onClick = { vm.refreshSupportContacts(search) }, enabled = !vm.supportContactsBusy) { Text("Найти") }
                }
            }
            if (vm.supportContactsBusy) item(key = "loading") { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
            if (vm.supportError != null) item(key = "error") { Text(vm.supportError.orEmpty(), color = MaterialTheme.colorScheme.error) }
            // The empty-list note waits until loading ends, so it does not flash while contacts
            // are loading.
            if (vm.supportContacts.isEmpty() && !vm.supportContactsBusy) item(key = "empty") { Text("Чаты клиентов пока отсутствуют.") }
            val contacts = vm.supportContacts
            // Contact keys get a "contact-" prefix so they cannot clash with fixed keys such as
            // "search". Copying the list into contacts lets the key lambda and the row content
            // read the same list.
            items(contacts.size, key = { "contact-${contacts[it].id}" }) { SupportContactItem(contacts, vm)(this, it) }
            // Paging resends the current search with the page moved by one. On page 2, Назад asks
            // for page 1 and then turns disabled, and Далее depends on supportContactsMore.
            item(key = "pages") {
                Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    TextButton(
                        onClick = { vm.refreshSupportContacts(search, vm.supportContactsPage - 1) },
                        enabled = vm.supportContactsPage > 1 && !vm.supportContactsBusy,
                    ) { Text("Назад") }
                    TextButton(
                        onClick = { vm.refreshSupportContacts(search, vm.supportContactsPage + 1) },
                        enabled = vm.supportContactsMore && !vm.supportContactsBusy,
                    ) { Text("Далее") }
                }
            }
        } else {
            if (vm.supportIsAdmin) item(key = "peer") {
                Column(verticalArrangement = Arrangement.Top) {
                    TextButton(onClick = { vm.chooseSupportPeer(null) }, enabled = !vm.supportBusy) { Text("К списку клиентов") }
                    Text(vm.supportPeer?.label.orEmpty(), style = MaterialTheme.typography.titleMedium)
                }
            }
            item(key = "composer") {
                // canSend is !supportBusy, so nothing can be sent while the conversation is busy.
                SupportComposer(vm.supportDraft, vm::changeSupportDraft, vm::sendSupport, vm.supportSending, !vm.supportBusy)
            }
            if (vm.supportError != null) item(key = "error") {
                Text(vm.supportError.orEmpty(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // The bar shows only before any history exists, so later refreshes keep the messages
            // on screen without it.
            if (vm.supportBusy && vm.supportMessages.isEmpty()) item(key = "loading") { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
            if (vm.supportMessages.isNotEmpty()) item(key = "history-title") { Text("История", style = MaterialTheme.typography.titleMedium) }
            // The list is shown in reverse of the view model's order, and the "older" button comes
            // after it.
            val messages = vm.supportMessages.asReversed()
            items(messages.size, key = { messages[it].id }) { SupportMessageItem(messages, vm)(this, it) }
            if (vm.supportMore) item(key = "older") {
                TextButton(onClick = { vm.refreshSupport(true) }, enabled = !vm.supportBusy) { Text("Показать ранее") }
            }
        }
    }
    // The dialog sits outside the list. It closes before siteLogin runs and gets vm.busy.
    if (showLogin) SiteLoginDialog(vm.busy, { showLogin = false }) { email, password -> showLogin = false; vm.siteLogin(email, password) }
}

/** One chat line or inbox entry: who and when, then the text; clickable when [onOpen] is given. */
@Composable
fun SupportRow(mine: Boolean, author: String, createdAt: String, body: String, onOpen: (() -> Unit)? = null) {
    // The clickable modifier comes before the padding, so the padded area also responds to taps.
    // The sender's own lines align to the end edge and others to the start.
    Column(
        Modifier.fillMaxWidth().then(if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier).padding(10.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        // Blank parts are dropped before joining with " · ". A blank author shows only the
        // formatted time, with no leading separator.
        Text(listOf(author, localTimestamp(createdAt)).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.labelMedium, color = Muted)
        if (body.isNotBlank()) Text(body)
    }
}
