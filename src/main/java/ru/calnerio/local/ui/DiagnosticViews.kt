/*
 * Compose UI for the diagnostic journal: a text button opens a dialog where the user can switch
 * journaling on or off, prepare the journal for sharing through the system chooser, or clear it
 * after a confirmation. Every journal action goes through the local run helper. It sets a shared
 * busy flag, clears the notice and launches the action on the dialog's coroutine scope. While busy
 * is true the switch, both action buttons and closing are blocked, and a progress bar shows. The
 * share and clear confirmations are separate dialogs, each toggled by its own flag, and each hides
 * itself before handing its work to run.
 */
package ru.calnerio.local.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.calnerio.local.diagnostics.Diagnostics

/**
 * These label lambdas take a RowScope receiver so they can be passed straight into a button's
 * content slot, while the plain () -> Unit ones fit the title and text slots of a dialog.
 */
internal val diagnosticsButtonLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Диагностика")
}

internal val diagnosticsTitle: @Composable () -> Unit = { Text("Диагностика") }

internal val shareJournalLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Поделиться журналом")
}

internal val clearJournalLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Очистить журнал")
}

internal val closeLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Закрыть")
}

internal val shareDiagnosticsQuestion: @Composable () -> Unit = { Text("Поделиться диагностикой?") }

internal val shareDiagnosticsDescription: @Composable () -> Unit = {
    Text(
        "Будет подготовлен текстовый файл с техническими событиями. Он содержит " +
            "модель телефона, время операций и количество файлов, но не содержимое " +
            "ваших записей. Вы сами выберете, кому отправить файл. После ошибки " +
            "отправляйте журнал как можно скорее; также напишите, что делали в приложении.",
    )
}

internal val prepareFileLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Подготовить файл")
}

internal val cancelLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Отмена")
}

internal val clearLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Очистить")
}

internal val diagnosticsCancelButtonLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Отмена")
}

internal val clearJournalQuestion: @Composable () -> Unit = { Text("Очистить журнал?") }

internal val clearJournalDescription: @Composable () -> Unit = {
    Text(
        "Удалятся только технические события и подготовленный файл диагностики. " +
            "Клиенты, записи и вложения не изменятся.",
    )
}

@Composable
fun DiagnosticButton() {
    // Because this flag is held in remember, the dialog is composed only while it is true, and
    // dismissing removes the dialog along with all of its remembered state.
    var showDialog by remember { mutableStateOf(false) }
    TextButton(onClick = { showDialog = true }) { Text("Диагностический журнал") }
    if (showDialog) {
        // Each reopening composes a fresh DiagnosticDialog, which reads Diagnostics.isEnabled
        // again and starts with no leftover notice.
        DiagnosticDialog(onDismiss = { showDialog = false })
    }
}

@Composable
private fun DiagnosticDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is seeded once from Diagnostics.isEnabled and changes only after setEnabled returns, so
    // a failed toggle leaves the switch where it was.
    var enabled by remember { mutableStateOf(Diagnostics.isEnabled) }
    // This is one flag shared by all actions, and it disables the switch, both action buttons and
    // closing, so only one journal action runs at a time.
    var busy by remember { mutableStateOf(false) }
    var showClearDialog by remember { mutableStateOf(false) }
    var showShareDialog by remember { mutableStateOf(false) }
    // Null hides the message line, and run resets it before each action so only the latest outcome
    // or error is visible.
    var notice by remember { mutableStateOf<String?>(null) }
    // Runs a journal action while the dialog is marked busy; failures are shown as a notice.
    fun run(block: suspend () -> Unit) {
        // Both busy and notice are set synchronously, before the coroutine starts, so the very
        // next recomposition already shows the controls disabled.
        busy = true
        notice = null
        scope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                notice = "Не удалось выполнить действие с журналом. Проверьте свободное место на телефоне."
            } finally {
                // The finally block resets busy after success, failure and cancellation alike, so
                // the controls never stay locked.
                busy = false
            }
        }
    }
    // Back presses and outside taps are ignored while busy, matching the disabled Close button, so
    // an action in progress cannot be cut off by closing the dialog.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Закрыть") } },
        title = { Text("Диагностика") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        text = "Вести журнал",
                        modifier = Modifier.weight(1f)
                    )
                    Switch(
                        checked = enabled,
                        onCheckedChange = { value ->
                            run {
                                // For example, turning the switch off goes like this: run sets
                                // busy=true and notice=null, setEnabled(context, false) returns,
                                // enabled becomes false, notice gets the off message, and then
                                // finally sets busy=false. If setEnabled throws, enabled keeps its
                                // old value and the generic error notice appears instead.
                                Diagnostics.setEnabled(context, value)
                                enabled = value
                                if (!value) notice = "Журнал выключен и очищен"
                            }
                        },
                        modifier = Modifier.semantics { contentDescription = "Вести журнал диагностики" },
                        enabled = !busy
                    )
                }
                // This disclosure text and the one below are literal strings, and none of their
                // figures are read from Diagnostics.
                Text(
                    text = "Этапы, время и ошибки работы; версия приложения, Android, модель телефона, состояние сети и размеры данных. Без текстов, имён и кодов клиентов, путей к папкам, паролей и вложений.",
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "Хранится только внутри приложения: до 7 дней и 768 КБ. Ничего не отправляется автоматически. Отключение очищает журнал.",
                    style = MaterialTheme.typography.bodySmall
                )
                Button(onClick = { showShareDialog = true }, enabled = !busy) { Text("Подготовить для разработчика") }
                TextButton(onClick = { showClearDialog = true }, enabled = !busy) { Text("Очистить журнал") }
                notice?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // The bar appears only while an action launched by run is in flight.
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
    )
    // This dialog is shown above the main one. Continue hides it first, then the chooser launch
    // runs under busy, so an exception from Diagnostics.share or startActivity becomes the error
    // notice.
    if (showShareDialog) {
        AlertDialog(
            onDismissRequest = { showShareDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showShareDialog = false
                    run {
                        context.startActivity(
                            Intent.createChooser(
                                Diagnostics.share(context),
                                "Поделиться журналом CalneRio"
                            )
                        )
                    }
                }) { Text("Продолжить") }
            },
            dismissButton = { TextButton(onClick = { showShareDialog = false }) { Text("Отмена") } },
            title = { Text("Передать журнал разработчику?") },
            text = {
                Text(
                    "Будет выбран файл журнала за последние 7 дней. Приложение не отправит его само: вы сами сможете сохранить файл или выбрать способ передачи. Проверьте содержимое и передавайте только через защищённый канал."
                )
            }
        )
    }
    // Clearing requires this second confirmation, and the success notice is set only after
    // Diagnostics.clear returns without throwing.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showClearDialog = false
                    run {
                        Diagnostics.clear(context)
                        notice = "Журнал очищен"
                    }
                }) { Text("Очистить") }
            },
            dismissButton = { TextButton(onClick = { showClearDialog = false }) { Text("Отмена") } },
            title = { Text("Очистить журнал?") },
            text = { Text("Все записи диагностики будут удалены навсегда.") }
        )
    }
}
