package ru.calnerio.local.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.calnerio.local.MemoViewModel

/**
 * The app's root screen as MainActivity shows it. For now it shows only the start state (locked,
 * folder chosen or open) and its messages; the lock screen, onboarding and main screen complete it
 * with the UI issue.
 */
@Composable
fun CalneRioApp(vm: MemoViewModel, authenticate: () -> Unit) {
    val vault by vm.vault.collectAsState()
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.safeDrawingPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("CalneRio", style = MaterialTheme.typography.headlineLarge)
                vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                vm.notice?.let { Text(it) }
                vm.authenticationMessage?.let { Text(it) }
                when {
                    vm.appLocked -> Button(onClick = authenticate) { Text("Быстрый вход через защиту телефона") }
                    vault.opened -> Text("Рабочая папка открыта: ${if (vault.demo) "демо" else vm.folderPath}")
                    vm.folderUri != null -> Text("Рабочая папка: ${vm.folderPath}")
                    else -> Text("Рабочая папка не выбрана")
                }
            }
        }
    }
}
