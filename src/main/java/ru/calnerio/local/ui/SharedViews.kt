package ru.calnerio.local.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import ru.calnerio.local.domain.Reflection
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.network.providerTitle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val photoLink = Regex("""\[([^\]]+)]\(calnerio-photo:([^)]+)\)""")

/** Markdown of a meeting: headings, bullets and paragraphs; photo links open the photo. */
@Composable
fun MarkdownText(markdown: String, onPhoto: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        markdown.split(Regex("\n\\s*\n")).map { it.trim() }.filter { it.isNotEmpty() }.forEach { block ->
            val heading = Regex("^(#{1,6})\\s+(.*)$").find(block.lines().first())
            if (heading != null && block.lines().size == 1) {
                Text(
                    heading.groupValues[2],
                    style = if (heading.groupValues[1].length <= 2) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
                )
                return@forEach
            }
            val text = block.lines().joinToString("\n") { it.replace(Regex("^\\s*[-*]\\s+"), "• ") }
            val linked = linkedText(text)
            ClickableText(linked, style = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface)) { offset ->
                linked.getStringAnnotations("photo", offset, offset).firstOrNull()?.let { onPhoto(it.item) }
            }
        }
    }
}

private fun linkedText(text: String): AnnotatedString = buildAnnotatedString {
    var at = 0
    photoLink.findAll(text).forEach { match ->
        append(text.substring(at, match.range.first))
        pushStringAnnotation("photo", match.groupValues[2])
        withStyle(SpanStyle(color = Teal, textDecoration = TextDecoration.Underline, fontWeight = FontWeight.SemiBold)) {
            append(match.groupValues[1])
        }
        pop()
        at = match.range.last + 1
    }
    append(text.substring(at))
}

/** One choice among the processing providers the account may use. */
@Composable
fun ProviderChoice(label: String, selected: String, options: List<String>, enabled: Boolean, onSelect: (String) -> Unit) {
    Column {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        if (options.isEmpty()) Text(providerTitle(""), color = Muted)
        options.forEach { option ->
            Row(
                Modifier.selectable(option == selected, enabled) { onSelect(option) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(option == selected, null, enabled = enabled)
                Text(providerTitle(option))
            }
        }
    }
}

/** An ISO instant in the phone's time zone; text that is no instant is shown as it is. */
fun localTimestamp(value: String): String = try {
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value))
} catch (_: Exception) {
    value
}

fun displayTitle(r: Reflection): String = r.title.ifBlank { "Аудиорефлексия ${r.number}" }

@JvmName("displayTitleOf")
fun Reflection.displayTitle(): String = displayTitle(this)

fun audioTranscriptionStatus(r: Reflection, transcribingAudioId: String?): String = when {
    transcribingAudioId == r.id -> "Расшифровка идёт сейчас"
    r.transcriptionStatus == TranscriptionStatus.QUEUED -> "Расшифровка в очереди"
    r.transcriptionStatus == TranscriptionStatus.PROCESSING -> "Расшифровка выполняется"
    r.transcriptionStatus == TranscriptionStatus.COMPLETE -> "Текст расшифровки добавлен во встречу"
    r.transcriptionStatus == TranscriptionStatus.FAILED -> "Расшифровка не удалась"
    else -> "Без расшифровки"
}

internal fun audioMenuExpanded(flag: MutableState<Boolean>): Boolean = flag.value

internal fun selectedIds(selected: MutableState<Set<String>>): Set<String> = selected.value

internal fun setSelectedIds(selected: MutableState<Set<String>>, ids: Set<String>) {
    selected.value = ids
}

internal fun setPlacementOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

/** Asks the working folder's password before a deletion; the demo folder needs none. */
@Composable
internal fun PasswordDialog(title: String, text: String, demo: Boolean, busy: Boolean, dismiss: () -> Unit, confirm: (String) -> Unit) {
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!busy) dismiss() },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text)
                if (!demo) OutlinedTextField(
                    password,
                    { password = it },
                    label = { Text("Пароль рабочей папки") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { confirm(if (demo) DEMO_PASSWORD else password) }, enabled = !busy && (demo || password.isNotEmpty())) {
                Text("Удалить", color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = { TextButton(onClick = dismiss, enabled = !busy) { Text("Отмена") } },
    )
}

/** The demo folder's fixed password (MemoViewModel opens the demo folder with it). */
internal const val DEMO_PASSWORD = "calnerio-demo-only"
