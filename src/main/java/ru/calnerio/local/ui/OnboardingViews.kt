/*
 * Builds the first-run screen, which leads a user from an intro page, through picking a storage
 * folder, to a password page that either creates a new encrypted archive or opens an existing one.
 * A local step counter (0, 1 or 2) picks the page. The system back gesture and the on-screen back
 * button both lower it by one. Folder state, busy status and the remember-unlock choice are read
 * from the view model, and the last button passes the typed password to vm.open. The file also
 * declares content lambdas for buttons and text-field labels.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ru.calnerio.local.MemoViewModel

/**
 * Typed as RowScope extensions so they fit straight into the content slot of Button,
 * OutlinedButton or TextButton.
 */
internal val startWorkButton: @Composable RowScope.() -> Unit = { Text("Начать работу") }

internal val tryExampleOutlinedButton: @Composable RowScope.() -> Unit = {
    Text(
        "Попробовать на примере",
    )
}

internal val openOwnRecordsTextButton: @Composable RowScope.() -> Unit = { Text("Открыть свои записи") }

internal val chooseWorkFolderTextButton: @Composable RowScope.() -> Unit = { Text("Выбрать рабочую папку") }

internal val backTextButton: @Composable RowScope.() -> Unit = { Text("Назад") }

internal val returnToMainFolderTextButton: @Composable RowScope.() -> Unit = { Text("Вернуться в основную папку") }

internal val continueButton: @Composable RowScope.() -> Unit = { Text("Продолжить") }

/**
 * Has no RowScope receiver, which matches the label parameter of OutlinedTextField rather than a
 * button content slot.
 */
internal val workFolderPasswordText: @Composable () -> Unit = { Text("Пароль рабочей папки") }

internal val repeatPasswordText: @Composable () -> Unit = { Text("Повторите пароль") }

internal val showPasswordTextButton: @Composable RowScope.() -> Unit = { Text("Показать пароль") }

internal val quickLoginTextButton: @Composable RowScope.() -> Unit = { Text("Быстрый вход через защиту телефона") }

internal val tryExampleTextButton: @Composable RowScope.() -> Unit = { Text("Попробовать на примере") }

internal val subscriptionTextButton: @Composable RowScope.() -> Unit = { Text("Абонемент") }

internal val helpTextButton: @Composable RowScope.() -> Unit = { Text("Помощь") }

@Composable
fun OnboardingScreen(vm: MemoViewModel, chooseFolder: () -> Unit) {
    // Starts at 0 (intro) when no folder is set and at 1 when one is. Because remember has no key,
    // a later change to folderUri does not move the step.
    var step by remember { mutableIntStateOf(if (vm.folderUri == null) 0 else 1) }
    var showAdvanced by remember { mutableStateOf(false) }
    // Keyed on vm.folderUri, so choosing a different folder clears both typed passwords.
    var password by remember(vm.folderUri) { mutableStateOf("") }
    var passwordConfirm by remember(vm.folderUri) { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    var showSubscription by remember { mutableStateOf(false) }
    // Enabled only while step > 0, so each back press moves 2→1→0. On the intro page, back falls
    // through to the default handling.
    BackHandler(enabled = step > 0) { step -= 1 }
    // verticalScroll together with imePadding keeps the password fields and buttons reachable
    // while the keyboard is open.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The header carries the news icon, which gets the unread state and opens the news through
        // vm.showNews.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text("CalneRio", style = MaterialTheme.typography.headlineLarge); NewsIcon(vm.news.unread, vm::showNews) }
        if (step == 0) {
            // The intro's primary and demo buttons are disabled while vm.busy. The last text
            // button only toggles showAdvanced and does not move the step.
            Text("Ваши наблюдения после встреч", style = MaterialTheme.typography.headlineMedium); Text("Сохраняйте мысли текстом или голосом, возвращайтесь к истории клиента."); Text("Записывайте и читайте без интернета. Для расшифровки и ИИ нужно подключение.", style = MaterialTheme.typography.bodyMedium); Button(onClick = { step = 1 }, enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) { Text("Начать") }; OutlinedButton(onClick = vm::openDemo, enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) { Text("Посмотреть демо") }; TextButton(onClick = { showAdvanced = !showAdvanced }) { Text("Эта папка уже содержит записи CalneRio") }
            // The advanced options appear only after that toggle: a shortcut to the folder step
            // and a backup button.
            if (showAdvanced) { TextButton(onClick = { step = 1 }) { Text("Создать другую рабочую папку") }; BackupButton(vm) }
            Text("Бесплатно — до 15 клиентов и одна рабочая папка. Для большего количества клиентов и переключения папок нужен абонемент. Расшифровка и ИИ расходуют кредиты отдельно.", style = MaterialTheme.typography.bodySmall)
        } else {
            TextButton(onClick = { step -= 1 }) { Text("← Назад") }
            if (step == 1) {
                Text("1. Место хранения", style = MaterialTheme.typography.headlineMedium); Text("Выберите отдельную папку для ваших записей, аудио и фотографий. Это основное место хранения, а не резервная копия.")
                OutlinedButton(onClick = chooseFolder, enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) { Text(if (vm.folderUri == null) "Выбрать папку" else "Изменить папку") }
                // Shown only when a primary folder is stored and differs from the current one. The
                // current Uri is compared as a string, and a null folderUri also counts as
                // different.
                if (vm.primaryFolderUri != null && vm.primaryFolderUri != vm.folderUri?.toString()) { TextButton(onClick = { vm.selectFolder(Uri.parse(vm.primaryFolderUri)) }, enabled = !vm.busy) { Text("Вернуть основную папку") } }
                if (vm.primaryFolderUri != null) Text("Без абонемента можно заново выбрать основную папку или её полную копию после переноса. Для другой рабочей папки нужен абонемент.", style = MaterialTheme.typography.bodySmall)
                // folderContainsArchive has three states: null while the folder check is pending,
                // true when records were found and false when the folder will be initialised.
                if (vm.folderUri != null) { Text("✓ Рабочая папка выбрана", color = MaterialTheme.colorScheme.primary); Text(vm.folderPath, style = MaterialTheme.typography.bodySmall); if (vm.folderContainsArchive == null) Text("Проверяем папку…") else Text(if (vm.folderContainsArchive == true) "Найдены записи CalneRio. Для открытия нужен пароль этой папки." else "В этой папке будут созданы зашифрованные записи.") }
                // Waiting for a non-null folderContainsArchive ensures that step 2 always knows
                // whether to create or open.
                Button(onClick = { step = 2 }, enabled = vm.folderUri != null && vm.folderContainsArchive != null && !vm.busy, modifier = Modifier.fillMaxWidth()) { Text("Далее") }
            } else {
                // Only an explicit true selects "open". At this step the value is never null
                // because of the Next button's condition, so false means "create".
                val existing = vm.folderContainsArchive == true
                Text(if (existing) "2. Открытие записей" else "2. Защита записей", style = MaterialTheme.typography.headlineMedium); Text(vm.folderPath, style = MaterialTheme.typography.bodySmall)
                val visual = if (showPassword) VisualTransformation.None else PasswordVisualTransformation()
                OutlinedTextField(password, { password = it }, label = { Text("Пароль") }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false), visualTransformation = visual)
                // The confirmation field exists only when creating. It shows an error only once
                // something is typed that differs from the password, so an empty field is not
                // flagged.
                if (!existing) { OutlinedTextField(passwordConfirm, { passwordConfirm = it }, label = { Text("Повторите пароль") }, singleLine = true, modifier = Modifier.fillMaxWidth(), visualTransformation = visual, isError = passwordConfirm.isNotEmpty() && passwordConfirm != password) }
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) { Checkbox(showPassword, { showPassword = it }); TextButton(onClick = { showPassword = !showPassword }) { Text("Показывать пароль") } }
                if (!existing) { Text("Не менее 8 символов. Сохраните пароль: он нужен для переноса, восстановления и удаления записей. Мы не сможем восстановить его за вас.") }
                // The checkbox and the text button both call updateRememberUnlock, so tapping
                // either one toggles the same view-model flag.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) { Checkbox(vm.rememberUnlock, vm::updateRememberUnlock); TextButton(onClick = { vm.updateRememberUnlock(!vm.rememberUnlock) }) { Text("Запомнить вход на этом устройстве") } }
                Text("При обычном входе можно использовать отпечаток, PIN или графический ключ телефона. Пароль папки храните отдельно.", style = MaterialTheme.typography.bodySmall)
                // For a new archive the button needs at least 8 characters and a matching
                // confirmation. For example, "abc12345" repeated enables it, and "abc1234" does
                // not. For an existing archive, any non-blank password is enough. Both fields are
                // cleared right after vm.open is called.
                Button(onClick = { vm.open(password); password = ""; passwordConfirm = "" }, enabled = !vm.busy && password.isNotBlank() && (existing || (password.length >= 8 && password == passwordConfirm)), modifier = Modifier.fillMaxWidth()) { Text(if (existing) "Открыть записи" else "Создать рабочую папку") }
            }
        }
        // The demo entry is repeated here because the intro's demo button is hidden once step > 0.
        if (step > 0) TextButton(onClick = vm::openDemo, enabled = !vm.busy) { Text("Посмотреть демо") }
        TextButton(onClick = { showSubscription = true }) { Text("Управление доступом") }
        TextButton(onClick = { showHelp = !showHelp }) { Text("Помощь / Обо всём") }
        // Help topics and the diagnostic button are shown only while the help toggle is on.
        if (showHelp) { HelpTopics(); DiagnosticButton() }
        Spacer(Modifier.weight(1f, fill = false)); Text("Версия 0.8.17", style = MaterialTheme.typography.bodySmall)
    }
    // Placed outside the Column so the dialog overlays the whole screen. Its dismiss callback
    // resets the flag that shows it.
    if (showSubscription) SubscriptionAccessDialog(vm) { showSubscription = false }
}
