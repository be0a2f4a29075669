/*
 * Shows the app's subscription status in Compose, either as a standalone dialog or as a section
 * placed inside other screens. SubscriptionAccessDialog wraps SubscriptionSection in an
 * AlertDialog. It also holds a remembered showLogin flag that opens SiteLoginDialog, and a
 * submitted login is sent to the view model. SubscriptionSection reads a SubscriptionView snapshot
 * and never changes it. Every action goes back to the caller through the lambdas it is given.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.network.SubscriptionView

/**
 * Fixed composable label slots: the title takes no receiver, while the button labels take RowScope
 * receivers, matching the content type of Material3 TextButton.
 */
internal val subscriptionTitleLambda: @Composable () -> Unit = { Text("Абонемент CalneRio") }
internal val closeButtonLambda: @Composable RowScope.() -> Unit = { Text("Закрыть") }
internal val loginForSubscriptionButtonLambda: @Composable RowScope.() -> Unit = { Text("Войти для абонемента") }
internal val manageSubscriptionButtonLambda: @Composable RowScope.() -> Unit = { Text("Управление абонементом") }
internal val refreshSubscriptionButtonLambda: @Composable RowScope.() -> Unit = { Text("Обновить абонемент") }
internal val removePhoneConfirmationButtonLambda: @Composable RowScope.() -> Unit = { Text("Убрать подтверждение с телефона") }

/**
 * Passes disconnect = null, so the Отключить button never appears in this dialog. Buttons are
 * disabled while vm.busy is true. On submit, showLogin is cleared before vm.subscriptionLogin
 * runs, so the login dialog closes whatever the login result.
 */
@Composable
fun SubscriptionAccessDialog(vm: MemoViewModel, dismiss: () -> Unit) { var showLogin by remember { mutableStateOf(false) }; AlertDialog(onDismissRequest = dismiss, confirmButton = { TextButton(dismiss) { Text("Закрыть") } }, title = { Text("Абонемент") }, text = { Column(Modifier.verticalScroll(rememberScrollState())) { SubscriptionSection(vm.subscription, enabled = !vm.busy, connect = { showLogin = true }, refresh = vm::refreshSubscription, disconnect = null) } }); if (showLogin) SiteLoginDialog(vm.busy, { showLogin = false }, { e,p -> showLogin = false; vm.subscriptionLogin(e,p) }) }

/**
 * compact picks a short layout with at most one action button. details is only used in that
 * layout, and disconnect is only used in the full one.
 */
@Composable
fun SubscriptionSection(state: SubscriptionView, enabled: Boolean, connect: () -> Unit, refresh: () -> Unit, disconnect: (() -> Unit)?, compact: Boolean = false, details: (() -> Unit)? = null) { 
// Status is matched as an exact string, and any other value falls through to the "not yet
// received" text. For example, status "expired" shows "Срок закончился " plus validUntil formatted
// by localTimestamp.
val description = when (state.status) { 
"active" -> "Действует до " + localTimestamp(state.validUntil.toString())
"expired" -> "Срок закончился " + localTimestamp(state.validUntil.toString())
"none" -> "Абонемент не предоставлен"
else -> "Подтверждение абонемента ещё не получено" }
Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("Абонемент", style = MaterialTheme.typography.titleLarge); Text(description, style = MaterialTheme.typography.titleMedium)
// The compact button depends on email. When email is null it shows Войти (connect). Otherwise it
// shows Управлять абонементом, but only if details is given, and nothing if it is not. These
// buttons are gated by enabled alone, not by refreshing.
if (compact) { if (state.clockUncertain) Text("Подключитесь к интернету, чтобы уточнить срок абонемента.", style = MaterialTheme.typography.bodySmall); if (state.email == null) TextButton(connect, enabled = enabled) { Text("Войти") } else if (details != null) TextButton(details, enabled = enabled) { Text("Управлять абонементом") } } else {
// Refresh, connect and disconnect are all disabled while enabled is false or state.refreshing is
// true. For example, enabled = true with refreshing = true disables all three and shows the
// progress bar. Disconnect needs both a non-null email and a non-null callback.
state.email?.let { Text("Аккаунт абонемента: $it", style = MaterialTheme.typography.bodyMedium) }; state.checkedAt?.let { Text("Проверено сервером: ${localTimestamp(it.toString())}. Сохранённый срок проверяется без интернета.", style = MaterialTheme.typography.bodySmall) }; if (state.clockUncertain) Text("Время устройства изменилось после перезагрузки. Подключитесь к сети для уточнения срока. Ваши записи доступны.", color = MaterialTheme.colorScheme.error); if (state.message.isNotBlank()) Text(state.message, style = MaterialTheme.typography.bodySmall); if (state.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth()); Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { TextButton(refresh, enabled = enabled && !state.refreshing) { Text("Обновить") }; TextButton(connect, enabled = enabled && !state.refreshing) { Text(if (state.email == null) "Войти" else "Обновить вход") } }; if (state.email != null && disconnect != null) TextButton(disconnect, enabled = enabled && !state.refreshing) { Text("Отключить") }; Text("Бесплатно: до 15 клиентов включительно и одна основная рабочая папка. Если клиентов больше 15, для создания любых новых записей нужен абонемент. Переключение на другие рабочие папки — по абонементу.", style = MaterialTheme.typography.bodySmall); Text("Просмотр, редактирование, экспорт, резервирование, перенос и восстановление основной папки доступны без абонемента. Абонемент и кредиты для ИИ приобретаются отдельно на сайте CalneRio.", style = MaterialTheme.typography.bodySmall); Text("Абонемент относится к приложению, а не к рабочей папке. Вход здесь не подключает ИИ и не включает синхронизацию журнала.", style = MaterialTheme.typography.bodySmall)
} }
}
