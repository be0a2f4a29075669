package ru.calnerio.local.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.network.NewsItem
import ru.calnerio.local.network.NewsLinks

/** A card's short text: the body on one line (the card cuts it to three lines). */
private val NewsItem.preview: String get() = body.replace(Regex("\\s+"), " ").trim()

@Composable
fun NewsIcon(unread: Int, open: () -> Unit) {
    IconButton(
        onClick = open,
        modifier = Modifier.size(40.dp).semantics {
            // The unread dot is only drawn, so the description carries that state for
            // accessibility services.
            contentDescription = if (unread > 0) "Новости: есть непрочитанные" else "Новости"
        },
    ) {
        val color = MaterialTheme.colorScheme.onSurfaceVariant
        val accent = MaterialTheme.colorScheme.primary
        // All coordinates are fractions of the canvas size. On the 24dp canvas the unread dot has
        // a radius of 2.88dp, centred at (20.16dp, 3.6dp).
        Canvas(Modifier.size(24.dp)) {
            val w = size.width
            val h = size.height
            val bell = Path().apply {
                moveTo(w * .20f, h * .72f)
                lineTo(w * .28f, h * .58f)
                lineTo(w * .28f, h * .35f)
                cubicTo(w * .28f, h * .05f, w * .72f, h * .05f, w * .72f, h * .35f)
                lineTo(w * .72f, h * .58f)
                lineTo(w * .80f, h * .72f)
                close()
            }
            drawPath(bell, color = color, style = Stroke(2.dp.toPx()))
            drawCircle(color, w * .07f, Offset(w * .50f, h * .87f))
            if (unread > 0) drawCircle(accent, w * .12f, Offset(w * .84f, h * .15f))
        }
    }
}

@Composable
fun NewsDialog(vm: MemoViewModel) {
    var openId by remember { mutableStateOf<String?>(null) }
    // The open item is looked up by id on every recomposition. If a refresh drops that id, item
    // becomes null and the list shows again, so the rules below go by item, not by openId.
    val item = vm.news.items.firstOrNull { it.id == openId }
    val context = LocalContext.current
    // Back, dismiss and "Закрыть" share one rule: if an item is open they return to the list, and
    // only from the list do they hide the dialog.
    BackHandler(onBack = { if (item != null) openId = null else vm.newsVisible = false })
    Dialog(
        onDismissRequest = { if (item != null) openId = null else vm.newsVisible = false },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.safeDrawingPadding()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = { if (item != null) openId = null else vm.newsVisible = false }) {
                        Text("Закрыть")
                    }
                    Text("Новости", Modifier.padding(top = 14.dp), style = MaterialTheme.typography.titleLarge)
                    // Disabled during a refresh so a second refresh cannot start while one is
                    // running.
                    TextButton(onClick = { vm.refreshNews(true) }, enabled = !vm.news.refreshing) {
                        Text("Обновить")
                    }
                }
                if (vm.news.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (vm.news.message.isNotBlank()) {
                    Text(vm.news.message, Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
                }
                if (item == null) {
                    TextButton(
                        onClick = vm::markNewsSeen,
                        modifier = Modifier.padding(horizontal = 12.dp),
                        enabled = vm.news.unread > 0 && !vm.news.refreshing,
                    ) { Text("Просмотрено") }
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // When the list is empty, the message depends on whether a load is
                        // running.
                        if (vm.news.items.isEmpty()) item {
                            Text(
                                if (vm.news.refreshing) "Загружаем новости…"
                                else "Сохранённых новостей пока нет. Подключитесь к сети и нажмите «Обновить».",
                            )
                        }
                        // Keying by id keeps each card's identity stable when a refresh or next
                        // page changes the list.
                        items(vm.news.items, key = { it.id }) { news ->
                            Card(Modifier.fillMaxWidth().clickable { openId = news.id }) {
                                Column(Modifier.padding(14.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // The "Новое" badge comes from newsUnseenIds, not from the
                                        // unread count that drives the icon dot.
                                        if (news.id in vm.newsUnseenIds) {
                                            Surface(
                                                color = MaterialTheme.colorScheme.primary,
                                                shape = MaterialTheme.shapes.small,
                                            ) {
                                                Text(
                                                    "Новое",
                                                    Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                                    color = MaterialTheme.colorScheme.onPrimary,
                                                    style = MaterialTheme.typography.labelSmall,
                                                )
                                            }
                                            Spacer(Modifier.width(8.dp))
                                        }
                                        Text(news.publishedAt, style = MaterialTheme.typography.labelSmall)
                                    }
                                    Spacer(Modifier.height(6.dp))
                                    Text(news.title, style = MaterialTheme.typography.titleMedium)
                                    if (news.preview.isNotBlank()) {
                                        Spacer(Modifier.height(6.dp))
                                        // The preview is capped at three lines. The full text is
                                        // shown when the item is opened.
                                        Text(news.preview, style = MaterialTheme.typography.bodyMedium, maxLines = 3)
                                    }
                                }
                            }
                        }
                        // "Далее" appears only while the server reports another page via
                        // nextBefore. It disappears once 200 or more items are loaded.
                        if (vm.news.nextBefore != null && vm.news.items.size < 200) {
                            item {
                                TextButton(
                                    onClick = { vm.refreshNews(true, loadMore = true) },
                                    enabled = !vm.news.refreshing,
                                ) { Text("Далее") }
                            }
                        }
                    }
                } else {
                    // Keyed on id and revision, so markOpenedNews runs once per opened item. It
                    // runs again when that item's revision changes, not on every recomposition.
                    LaunchedEffect(item.id, item.revision) {
                        vm.markOpenedNews(item)
                    }
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(item.title, style = MaterialTheme.typography.headlineSmall)
                        Text(item.publishedAt, style = MaterialTheme.typography.bodySmall)
                        // Selection lets the user copy the body text.
                        SelectionContainer { Text(item.body) }
                        // Every link found in the body gets its own button. APK links are labelled
                        // as downloads and followed by an install warning.
                        NewsLinks.links(item.body).forEach { link ->
                            val apk = NewsLinks.apk(link)
                            OutlinedButton(
                                onClick = {
                                    runCatching {
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(if (apk) "Скачать APK" else "Открыть ссылку · ${Uri.parse(link).host}") }
                            if (apk) {
                                Text(
                                    "Обновление устанавливается только по вашему решению. Перед установкой сохраните резервную копию рабочей папки. Приложение не удаляйте.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
