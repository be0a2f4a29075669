/*
 * Builds the AI observation flow for a client. ObservationEditor moves from a question, through
 * choosing entries, to prepared materials, then either a cost quote and a request sent through the
 * view model or, for another AI system, a pasted answer saved through externalAnswer. The editor's
 * stage lives in local state: step first, then whether draft is set, then whether quoted is set,
 * and clearing a later one returns to the earlier stage. ObservationScreen shows a stored
 * observation, warns when its sources changed, and offers comment, retry, edit and delete.
 */
package ru.calnerio.local.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.JournalPresentation
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.Observation
import ru.calnerio.local.domain.ObservationSelection
import ru.calnerio.local.domain.TranscriptionStatus

/** What the client page's menu asks of an AI: an analysis, a history summary, or another AI's answer pasted in. */
const val OBSERVATION_ANALYSIS = "analysis"
const val OBSERVATION_SUMMARY = "summary"
/**
 * Only this purpose skips the provider choice and the cost quote; it saves a pasted answer
 * instead.
 */
const val OBSERVATION_EXTERNAL = "external"

/**
 * The observation editor: the question, the client's entries to send (preselected after the
 * previous analysis, or from the latest summary on), the provider, the materials, the cost and the
 * request; or, for another AI system, the materials copied as plain text and its answer pasted back.
 */
@Composable
fun ObservationEditor(client: Client, purpose: String, vm: MemoViewModel, close: () -> Unit) {
    val vault by vm.vault.collectAsState()
    val context = LocalContext.current
    // A summary starts with its question filled in, so it can continue at once; other purposes
    // start empty.
    val question = rememberTextFieldState(if (purpose == OBSERVATION_SUMMARY) "Сводка истории" else "")
    val answer = rememberTextFieldState()
    var step by remember { mutableIntStateOf(0) }
    // Mode 1 preselects from the latest summary on and mode 0 after the previous analysis; only an
    // analysis starts in mode 1 and can switch.
    val mode = remember { mutableIntStateOf(if (purpose == OBSERVATION_ANALYSIS) 1 else 0) }
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    // draft holds the prepared observation once materials are built, and quoted holds the
    // observation returned with a cost estimate; null in either means that stage hasn't been
    // reached.
    var draft by remember { mutableStateOf<Observation?>(null) }
    var quoted by remember { mutableStateOf<Observation?>(null) }
    var advanced by remember { mutableStateOf(false) }
    var copying by remember { mutableStateOf(false) }
    val providers = vm.siteAccess.providers("text")
    // The saved provider is used only if it is still offered, else the first offered one; with
    // none offered it is empty, which keeps the quote button off.
    var provider by remember { mutableStateOf(vm.journalSettings.cleanerProvider.takeIf { it in providers } ?: providers.firstOrNull().orEmpty()) }
    // Recomputed only when the snapshot or client changes.
    val meetings = remember(vault.snapshot, client.id) { JournalPresentation.ordered(vault.snapshot.clientMeetings(client.id)) }
    // Replaces the whole selection, discarding manual ticks, whenever a mode is chosen or the
    // question is confirmed.
    val preselect = { m: Int ->
        mode.intValue = m
        selected.value = (if (m == 1) ObservationSelection.withLatestSummary(vault.snapshot, client.id)
        else ObservationSelection.afterPrevious(vault.snapshot, client.id)).map { it.id }.toSet()
    }
    // Read-only text that is shown and copied: the question, a blank line, then the prepared
    // materials.
    val materials = remember { TextFieldState() }
    val title = when (purpose) {
        OBSERVATION_SUMMARY -> "Сводка истории"
        OBSERVATION_EXTERNAL -> "Ответ другого ИИ"
        else -> "Посмотреть с помощью ИИ"
    }
    // Each stage adds its items and returns from the builder, so items of later stages are never
    // emitted.
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(key = "title") {
            Row {
                Text("$title · ${client.number} · ${client.name}", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                TextButton(close, enabled = !vm.busy, content = closeButtonLabel)
            }
        }
        if (step == 0) {
            item(key = "question") { OutlinedTextField(question, Modifier.fillMaxWidth(), label = reflectionQuestionLabel, lineLimits = TextFieldLineLimits.MultiLine(3, 8)) }
            item(key = "next") {
                // Preselection runs on every continue, so coming back from the question resets the
                // selection to the current mode's choice.
                TextButton({ preselect(mode.intValue); step = 1 }, enabled = question.text.isNotBlank(), content = continueToRecordSelectionLabel)
            }
            return@LazyColumn
        }
        item(key = "asked") {
            Row {
                Text(question.text.toString(), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                // Editing the question drops the prepared draft and the quote, since both were
                // built from the old question.
                TextButton({ step = 0; draft = null; quoted = null }, enabled = !vm.busy, content = editQuestionLabel)
            }
        }
        if (draft == null) {
            if (purpose == OBSERVATION_ANALYSIS) item(key = "modes") {
                Row {
                    TextButton({ preselect(0) }) { Text((if (mode.intValue == 0) "● " else "○ ") + "После прежнего анализа") }
                    TextButton({ preselect(1) }) { Text((if (mode.intValue == 1) "● " else "○ ") + "Со сводки") }
                }
            }
            if (meetings.isEmpty()) item(key = "none") { Text("У клиента пока нет записей", color = Muted) }
            // Rows are keyed by entry id and share the selection and mode states.
            items(meetings.size, key = { meetings[it].id }) { ObservationEditorItemContent(meetings, selected, mode)(this, it) }
            if (purpose != OBSERVATION_EXTERNAL) item(key = "advanced") {
                TextButton({ advanced = !advanced }, content = advancedSettingsLabel)
                if (advanced) ProviderChoice("Сервис анализа", provider, providers, !vm.busy) { provider = it }
            }
            item(key = "materials") {
                TextButton(
                    {
                        // An external answer is prepared as an analysis; the callback fills the
                        // materials field and sets draft, which moves the editor to the next
                        // stage.
                        vm.prepareObservation(client.id, selected.value, question.text.toString(), if (purpose == OBSERVATION_SUMMARY) OBSERVATION_SUMMARY else OBSERVATION_ANALYSIS) {
                            materials.setTextAndPlaceCursorAtEnd(it.question + "\n\n" + it.materials)
                            draft = it
                        }
                    },
                    enabled = !vm.busy && selected.value.isNotEmpty(),
                    content = viewMaterialsLabel,
                )
            }
            return@LazyColumn
        }
        // Non-null here because the null case returned above; the delegated var can't be
        // smart-cast, hence the assertion.
        val prepared = draft!!
        item(key = "sources") {
            Row {
                Text("Записей: ${prepared.sources.size}", Modifier.weight(1f))
                // Going back to the selection drops both the draft and the quote.
                TextButton({ draft = null; quoted = null }, enabled = !vm.busy, content = changeMeetingSelectionLabel)
            }
        }
        item(key = "texts") { OutlinedTextField(materials, Modifier.fillMaxWidth(), readOnly = true, label = selectedTextsLabel, lineLimits = TextFieldLineLimits.MultiLine(3, 10)) }
        item(key = "copy") { TextButton({ copying = true }, content = copyForOtherAiLabel) }
        if (purpose == OBSERVATION_EXTERNAL) {
            item(key = "answer") { OutlinedTextField(answer, Modifier.fillMaxWidth(), label = { Text("Ответ другой ИИ-системы") }, lineLimits = TextFieldLineLimits.MultiLine(3, 10)) }
            item(key = "add") {
                // The answer becomes a new entry through externalAnswer, and close is passed as
                // the save's completion callback.
                TextButton({ vm.save(externalAnswer(client, prepared, answer.text.toString(), meetings), close) }, enabled = !vm.busy && answer.text.isNotBlank(), content = addTextLabel)
            }
            return@LazyColumn
        }
        item(key = "privacy", content = historyPrivacyNotice)
        // Copied to a local so the non-null branch can use it without an assertion.
        val cost = quoted
        if (cost == null) {
            item(key = "quote") {
                if (!vm.canAnalyze) Text("Для анализа войдите в аккаунт CalneRio в настройках", color = Muted)
                // Quoting needs canAnalyze to be true and a chosen provider.
                TextButton({ vm.quoteObservation(prepared, provider) { quoted = it } }, enabled = !vm.busy && vm.canAnalyze && provider.isNotEmpty(), content = estimateCostLabel)
            }
        } else {
            item(key = "cost") {
                Text("Оценка: ${cost.estimateCredits} кредитов, не больше ${cost.maxCredits} · ${cost.model} · баланс ${vm.siteBalanceText}")
                // The quoted observation, not the draft, is what gets sent.
                TextButton({ vm.createObservation(client.id, cost, close) }, enabled = !vm.busy, content = sendAndCreateObservationLabel)
            }
        }
    }
    if (copying) AlertDialog(
        onDismissRequest = { copying = false },
        title = copyPlainTextTitle,
        text = copyPlainTextMessage,
        confirmButton = {
            TextButton({
                copying = false
                // With no clipboard service nothing is copied; the clip holds the full materials
                // text, question included.
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("CalneRio", materials.text.toString()))
            }, content = copyButtonLabel)
        },
        dismissButton = { TextButton({ copying = false }, content = cancelButtonLabel) },
    )
}

/** Another AI's answer, kept as a finished observation placed before the earliest selected entry. */
internal fun externalAnswer(client: Client, draft: Observation, answer: String, meetings: List<Meeting>): Meeting {
    // Only entries present in the given list count; sources missing from it are dropped here.
    val selected = meetings.filter { m -> draft.sources.any { it.id == m.id } }
    // The earliest selected entry in journal order becomes the anchor, so the answer is placed
    // before it.
    val first = JournalPresentation.ordered(selected).firstOrNull()
    // Dates sort as strings, so the range runs from first to last in text order; the label still
    // counts all draft sources, even those not found.
    val dates = selected.map { it.date }.sorted()
    // The stored observation is marked external and complete with its materials cleared; with no
    // matching entries the period label is empty and there is no anchor.
    return Meeting(
        clientId = client.id,
        markdown = answer.trim(),
        observation = draft.copy(external = true, status = TranscriptionStatus.COMPLETE, materials = ""),
        timelineAnchorId = first?.id,
        timelineAnchorDate = first?.date.orEmpty(),
        periodLabel = if (dates.isEmpty()) "" else "Материалы: ${draft.sources.size} записей · ${dates.first()} — ${dates.last()}",
    )
}

/** The page of an AI observation: its answer, state, sources, comment, retry, edit and delete. */
@Composable
fun ObservationScreen(vm: MemoViewModel, meeting: Meeting) {
    val vault by vm.vault.collectAsState()
    val observation = meeting.observation ?: return
    // Keyed on the entry id only, so a comment changed elsewhere doesn't refill a field already
    // shown.
    val comment = remember(meeting.id) { TextFieldState(observation.comment) }
    var details by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    // Editing replaces the whole page with the entry editor until it closes.
    if (editing) { MeetingEditor(meeting, vm) { editing = false }; return }
    val sources = observation.sources
    // A source counts as changed when its entry is gone or deleted; otherwise a recorded
    // fingerprint is compared with a fresh one when the entry's content is loaded, and the
    // revision number is compared in every other case.
    val changed = sources.any { source ->
        val m = vault.snapshot.meetings.firstOrNull { it.id == source.id && !it.deleted }
        m == null || if (m.contentLoaded && source.fingerprint.isNotEmpty()) ObservationSelection.fingerprint(m) != source.fingerprint else m.revision != source.revision
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(key = "title") {
            Text("${meeting.entryLabel} · ${meeting.date}", style = MaterialTheme.typography.titleLarge)
            if (meeting.periodLabel.isNotBlank()) Text(meeting.periodLabel, color = Muted)
            Text("Вопрос: ${observation.question}")
        }
        item(key = "answer") {
            // Only a complete observation renders its stored text; a failed one shows its error,
            // and any other status is treated as still running.
            when (observation.status) {
                TranscriptionStatus.COMPLETE -> MarkdownText(meeting.markdown) {}
                TranscriptionStatus.FAILED -> Text("Анализ не выполнен: ${observation.error}", color = MaterialTheme.colorScheme.error)
                else -> Text("Анализ выполняется; ответ появится здесь.", color = Muted)
            }
        }
        if (observation.status == TranscriptionStatus.FAILED) item(key = "retry") {
            TextButton({ vm.retryObservation(meeting.id) }, enabled = !vm.busy, content = retrySameRequestLabel)
        }
        if (changed) item(key = "changed", content = sourceChangedWarning)
        if (sources.isNotEmpty()) item(key = "sources-title") { Text("Источники", style = MaterialTheme.typography.titleMedium) }
        // Keys get a "source-" prefix so a source id can't collide with the fixed item keys of
        // this list.
        items(sources.size, key = { "source-" + sources[it].id }) { ObservationPageItemContent(sources, vm)(this, it) }
        item(key = "comment") {
            OutlinedTextField(comment, Modifier.fillMaxWidth(), label = myCommentLabel, lineLimits = TextFieldLineLimits.MultiLine(2, 6))
            TextButton({ vm.saveObservationComment(meeting.id, comment.text.toString()) }, enabled = !vm.busy, content = saveCommentLabel)
        }
        item(key = "actions") {
            if (observation.status == TranscriptionStatus.COMPLETE) TextButton({ editing = true }, enabled = !vm.busy, content = editButtonLabel)
            TextButton({ details = !details }, content = processingDetailsLabel)
            if (details) Text(
                "Сервис: ${observation.provider} · модель ${observation.model.ifBlank { "—" }}\n" +
                    "Оценка ${observation.estimateCredits.ifBlank { "—" }}, предел ${observation.maxCredits.ifBlank { "—" }}, списано ${observation.chargedCredits.ifBlank { "—" }}\n" +
                    "Создано ${localTimestamp(observation.createdAt)}" + (if (observation.external) " · ответ другой ИИ-системы" else "") +
                    (if (observation.edited) " · ответ отредактирован" else ""),
                style = MaterialTheme.typography.bodySmall,
                color = Muted,
            )
            TextButton({ deleting = true }, enabled = !vm.busy, content = deleteObservationLabel)
        }
    }
    // An observation is deleted like any entry, through deleteMeeting with the dialog's input.
    if (deleting) PasswordDialog(
        "Удалить наблюдение?",
        "Наблюдение и его ответ будут удалены из рабочей папки.",
        vault.demo,
        vm.busy,
        { deleting = false },
    ) { vm.deleteMeeting(meeting.id, it) { deleting = false } }
}
