/*
 * Draws the locked state: the folder path, a password field with a show toggle, password login and
 * quick login, a demo entry, help and a subscription dialog. The password goes to
 * vm.enterWithPassword. Quick login runs the authenticate callback given by the caller, and any
 * text left in vm.authenticationMessage shows in the error color. Login and demo actions are
 * disabled while vm.busy.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ru.calnerio.local.MemoViewModel

/** Shown while vm.appLocked: the folder password, or the phone's own protection through authenticate. */
@Composable
fun LockScreen(vm: MemoViewModel, authenticate: () -> Unit) {
    // Held only in this screen's state, and cleared right after it is submitted.
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    var showSubscription by remember { mutableStateOf(false) }
    // Safe-drawing and keyboard padding come before the scroll, so content scrolls inside the area
    // left above the keyboard and system bars.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("CalneRio", style = MaterialTheme.typography.headlineLarge); NewsIcon(vm.news.unread, vm::showNews)
        }
        Text("Записи скрыты", style = MaterialTheme.typography.titleMedium)
        if (vm.folderPath.isNotBlank()) Text(vm.folderPath, style = MaterialTheme.typography.bodySmall)
        // Uses a password keyboard with autocorrect off. The field shows dots unless the toggle
        // below is on.
        OutlinedTextField(
            password, { password = it }, label = workFolderPasswordText, singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
        )
        TextButton({ showPassword = !showPassword }, content = showPasswordTextButton)
        // Needs a non-blank password and no running operation. The field is emptied as soon as the
        // password is handed to the view model.
        Button({ vm.enterWithPassword(password); password = "" }, Modifier.fillMaxWidth(), enabled = !vm.busy && password.isNotBlank()) { Text("Войти") }
        TextButton(authenticate, enabled = !vm.busy, content = quickLoginTextButton)
        vm.authenticationMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        TextButton(vm::openDemo, enabled = !vm.busy, content = tryExampleTextButton)
        TextButton({ showSubscription = true }, content = subscriptionTextButton)
        TextButton({ showHelp = !showHelp }, content = helpTextButton)
        // The help toggle shows the topics together with the diagnostic button.
        if (showHelp) { HelpTopics(); DiagnosticButton() }
    }
    // The subscription dialog draws over the column and closes through its callback, which clears
    // the flag.
    if (showSubscription) SubscriptionAccessDialog(vm) { showSubscription = false }
}
