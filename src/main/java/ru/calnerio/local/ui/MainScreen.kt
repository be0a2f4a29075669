/*
 * Lays out the open folder. A top bar holds back, news, settings and lock actions, a two-tab row
 * sits below it, and under that one page is chosen from the view model's tab, client and meeting
 * state. The page is picked by priority, so navigation only has to set vm.tab, vm.clientId or
 * vm.meetingId.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.calnerio.local.MemoViewModel

/**
 * The open working folder: top bar, the tabs Журнал / Клиенты, and the page that vm.tab,
 * vm.clientId and vm.meetingId select (tab 2 is settings).
 */
@Composable
fun MainScreen(vm: MemoViewModel) {
    val vault by vm.vault.collectAsState()
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (vm.canGoBack) IconButton(vm::back, Modifier.semantics { contentDescription = "Назад" }) { Text("←", fontSize = 22.sp) }
            // The weight gives the title the spare width and pushes the icons to the end. The
            // title is cut to one line.
            Text(if (vault.demo) "CalneRio · демо" else "CalneRio", Modifier.weight(1f).padding(start = 12.dp), maxLines = 1, style = MaterialTheme.typography.titleLarge)
            NewsIcon(vm.news.unread, vm::showNews)
            IconButton(vm::showSettings, Modifier.semantics { contentDescription = "Настройки" }) { Text("⚙", fontSize = 22.sp) }
            IconButton(vm::lock, Modifier.semantics { contentDescription = "Закрыть рабочую папку" }) { Text("✕", fontSize = 20.sp) }
        }
        // Hidden on the settings page, since only indices 0 and 1 have tabs.
        if (vm.tab != 2) PrimaryTabRow(selectedTabIndex = vm.tab) {
            listOf("Журнал", "Клиенты").forEachIndexed { index, title ->
                Tab(selected = vm.tab == index, onClick = { vm.showTab(index) }, text = { Text(title) })
            }
        }
        val clientId = vm.clientId
        val meetingId = vm.meetingId
        Column(Modifier.weight(1f)) {
            // Settings outrank a meeting, and a meeting outranks a client; only then does the tab
            // apply. With tab 0 and a client id set, ClientScreen shows, not the journal.
            when {
                vm.tab == 2 -> SettingsScreen(vm)
                meetingId != null -> MeetingScreen(vm)
                clientId != null -> ClientScreen(vm)
                vm.tab == 0 -> JournalScreen(vm)
                else -> ClientsScreen(vm)
            }
        }
    }
}
