/*
 * Compose screens for adding, browsing, zooming, deleting and sending meeting photos for text
 * recognition. MeetingPhotos adds photos from the media picker or the camera, lists them, and
 * opens either PhotoViewer or a delete dialog that asks for a password. MeetingText and
 * ClientPhotos open the same viewer from a markdown photo tag or from a client's photo list.
 * PhotoViewer reads the photo's latest copy from the vault state, so its recognition status
 * updates while the viewer is open. PhotoImage loads the bytes from the repository, decodes them
 * on the IO dispatcher and supports pinch and double-tap zoom in full mode.
 */
package ru.calnerio.local.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.Photo
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.domain.newId
import ru.calnerio.local.network.providerTitle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max

@Composable
fun MeetingPhotos(m: Meeting, vm: MemoViewModel) {
    // Both dialog states are keyed to the meeting id, so switching meetings drops an open viewer
    // or a pending delete. The password is not keyed, so every path that opens or closes the
    // delete dialog clears it explicitly.
    var openPhoto by remember(m.id) { mutableStateOf<Photo?>(null) }
    var deletePhoto by remember(m.id) { mutableStateOf<Photo?>(null) }
    var password by remember { mutableStateOf("") }
    val context = LocalContext.current
    // An empty list from the picker means the user picked nothing, so nothing is added.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) vm.addPhotos(m.id, uris)
    }
    // This holds the capture file between launching the camera and receiving its result, also
    // across a configuration change while the camera app is open.
    var captureFile by rememberSaveable { mutableStateOf<File?>(null) }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = captureFile
        // After a successful capture the file is added through the same FileProvider URI. A
        // cancelled capture deletes the empty target. In both cases captureFile is cleared so a later
        // result cannot reuse the file.
        if (file != null) if (ok) {
            // The authority must match the one used when the camera was launched, so both places
            // build it from the package name in the same way.
            val ref = FileProvider.getUriForFile(context, "${context.packageName}.sharedfiles", file)
            // The cache file itself is passed along with its URI.
            vm.addPhotos(m.id, listOf(ref), file)
        } else file.delete()
        captureFile = null
    }
    var addMenu by remember { mutableStateOf(false) }
    Column {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Фотографии · ${m.photos.size}", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            Box {
                // Adding is disabled while the view model is busy, so a new photo cannot start
                // while another operation is running.
                TextButton(onClick = { addMenu = true }, enabled = !vm.busy) { Text("+") }
                DropdownMenu(expanded = addMenu, onDismissRequest = { addMenu = false }) {
                    DropdownMenuItem(
                        text = { Text("Выбрать фото") },
                        onClick = {
                            addMenu = false
                            photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                    )
                    // The target file gets a unique name in cacheDir/shared. It is stored in
                    // captureFile before launching, so the result callback can find it.
                    DropdownMenuItem(
                        text = { Text("Сфотографировать") },
                        onClick = {
                            addMenu = false
                            val dir = File(context.cacheDir, "shared").apply { mkdirs() }
                            val target = File(dir, "capture-${newId()}.jpg")
                            captureFile = target
                            try {
                                // Either building the URI or launching the camera can throw, for
                                // example when no camera activity exists. In that case the empty
                                // target is deleted, captureFile is cleared and an error is shown
                                // instead of crashing.
                                cameraLauncher.launch(FileProvider.getUriForFile(context, "${context.packageName}.sharedfiles", target))
                            } catch (e: Exception) {
                                target.delete()
                                captureFile = null
                                vm.error = "Камера недоступна. Выберите фотографию из файлов."
                            }
                        },
                    )
                }
            }
        }
        // Items are keyed by photo id, so each PhotoImage keeps its own remembered bitmap when
        // photos are added or removed.
        if (m.photos.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(m.photos, key = { it.id }) { photo ->
                    PhotoImage(photo, vm, Modifier.height(120.dp).clickable { openPhoto = photo })
                }
            }
        }
    }
    // The viewer's delete action closes the viewer before it opens the delete dialog with an empty
    // password. That way the two dialogs never show at the same time.
    openPhoto?.let { photo ->
        PhotoViewer(
            photo = photo,
            model = vm,
            close = { openPhoto = null },
            meetingId = m.id,
            delete = { openPhoto = null; deletePhoto = photo; password = "" },
        )
    }
    // The dialog cannot be dismissed while the view model is busy, so it stays up during a delete
    // in progress. The demo vault uses DEMO_PASSWORD in place of the typed password. The lambda
    // passed to deletePhoto clears the dialog and the password.
    deletePhoto?.let { photo ->
        AlertDialog(
            onDismissRequest = { if (!vm.busy) deletePhoto = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val secret = if (vm.vault.value.demo) DEMO_PASSWORD else password
                        vm.deletePhoto(m.id, photo.id, secret) { deletePhoto = null; password = "" }
                    },
                    enabled = !vm.busy,
                ) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { deletePhoto = null; password = "" }) { Text("Отмена") } },
            title = { Text("Удалить фотографию?") },
            text = {
                Column {
                    Text("Она будет удалена из рабочей папки. При следующем резервировании удаление попадёт и в облачную папку.")
                    // The vault is collected inside the dialog, so the password field appears or
                    // disappears if the demo flag changes while the dialog is open. The confirm
                    // button reads vault.value at click time instead.
                    val vault by vm.vault.collectAsState()
                    // The demo vault has no password, so the field is only shown for real vaults
                    if (!vault.demo) {
                        OutlinedTextField(
                            password,
                            { password = it },
                            label = { Text("Пароль") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
                            singleLine = true,
                        )
                    }
                }
            },
        )
    }
}

@Composable
fun MeetingText(m: Meeting, vm: MemoViewModel) {
    var viewer by remember(m.id) { mutableStateOf<Photo?>(null) }
    // MarkdownText reports a tag, which is matched against this meeting's photo ids. An unknown
    // tag gives null, and no viewer opens.
    MarkdownText(m.markdown, { tag -> viewer = m.photos.firstOrNull { it.id == tag } })
    // No delete lambda is passed, so the viewer has no delete button here. The meeting id is
    // passed, so recognition is still offered.
    viewer?.let { PhotoViewer(it, vm, { viewer = null }, m.id) }
}

@Composable
fun ClientPhotos(client: Client, meetings: List<Meeting>, vm: MemoViewModel, close: () -> Unit) {
    // Deleted meetings and other clients' meetings are dropped. The rest are sorted newest date
    // first and flattened into (meeting, photo) pairs, with each meeting's photos kept in their
    // stored order. The list is recomputed when the client id or the meetings list changes.
    val photos = remember(client.id, meetings) {
        meetings.filter { !it.deleted && it.clientId == client.id }.sortedByDescending { it.date }
            .flatMap { meeting -> meeting.photos.map { meeting to it } }
    }
    var openPhoto by remember { mutableStateOf<Pair<Meeting, Photo>?>(null) }
    // Turning off the platform default width lets the surface use the full width and 90% of the
    // height.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth().fillMaxHeight(.9f).padding(12.dp), MaterialTheme.shapes.large) {
            Column(Modifier.padding(12.dp), Arrangement.Top, Alignment.Start) {
                Text("Фотографии · ${client.number} · ${client.name}", style = MaterialTheme.typography.titleLarge)
                TextButton(onClick = close) { Text("Готово") }
                if (photos.isEmpty()) Text("У этого клиента пока нет фотографий.")
                LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Photo ids are the keys, so they must be unique across all of this client's
                    // meetings, because lazy lists reject duplicate keys.
                    items(photos, key = { it.second.id }) { (meeting, photo) ->
                        PhotoImage(photo, vm, Modifier.fillMaxWidth().height(240.dp).clickable { openPhoto = meeting to photo })
                    }
                }
            }
        }
    }
    // The owning meeting's id lets the viewer find the live copy of the photo and offer
    // recognition. No delete is offered from the client list.
    openPhoto?.let { PhotoViewer(it.second, vm, { openPhoto = null }, it.first.id) }
}

@Composable
internal fun PhotoViewer(
    photo: Photo,
    model: MemoViewModel,
    close: () -> Unit,
    meetingId: String? = null,
    delete: (() -> Unit)? = null,
) {
    val vault by model.vault.collectAsState()
    // Use the latest copy from the vault so the recognition status stays current
    val current = if (meetingId != null) {
        // If the meeting or the photo is no longer in the snapshot, the photo that was passed in
        // is used as it is.
        vault.snapshot.meetings.firstOrNull { it.id == meetingId }?.photos?.firstOrNull { it.id == photo.id } ?: photo
    } else photo
    var askOcr by remember(photo.id) { mutableStateOf(false) }
    // A queued or processing photo blocks a new recognition request and also disables deletion.
    val running = current.ocrStatus == TranscriptionStatus.QUEUED || current.ocrStatus == TranscriptionStatus.PROCESSING
    // The provider is chosen in three steps: the one stored on the photo, then "openai" if an
    // operation id already exists, then the current photo setting. For example, a photo with an
    // operationId and no stored provider resolves to "openai" even when the settings name yandex.
    val ocrProvider = current.ocrProvider ?: if (current.operationId != null) "openai" else model.journalSettings.photoProvider
    val permit = model.siteAccess.permits(ocrProvider, "ocr")
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth().padding(12.dp), MaterialTheme.shapes.large) {
            Column(Modifier.padding(12.dp)) {
                PhotoImage(photo, model, Modifier.fillMaxWidth().height(420.dp), full = true)
                Text("Увеличение — двумя пальцами или двойным нажатием", style = MaterialTheme.typography.bodySmall)
                // The button appears only for meeting photos. It needs either site access for the
                // provider or an already complete result, so the "already added" label still shows
                // after access is withdrawn. For example, FAILED with access gives the enabled
                // retry label, while COMPLETE gives a disabled button.
                if (meetingId != null && (permit || current.ocrStatus == TranscriptionStatus.COMPLETE)) {
                    TextButton(
                        onClick = { askOcr = true },
                        enabled = !model.busy && !running && current.ocrStatus != TranscriptionStatus.COMPLETE,
                    ) {
                        val label = when (current.ocrStatus) {
                            TranscriptionStatus.COMPLETE -> "Текст уже добавлен во встречу"
                            TranscriptionStatus.QUEUED, TranscriptionStatus.PROCESSING -> "Распознавание в очереди…"
                            TranscriptionStatus.FAILED -> "Повторить распознавание текста"
                            else -> "Распознать текст"
                        }
                        Text(label)
                    }
                }
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(onClick = close) { Text("Закрыть") }
                    // There is no delete button without a delete lambda, and deletion is blocked
                    // while recognition is queued or running.
                    if (delete != null) TextButton(onClick = delete, enabled = !running) { Text("Удалить фото") }
                }
            }
        }
    }
    if (askOcr) {
        AlertDialog(
            onDismissRequest = { askOcr = false },
            title = { Text("Распознавание текста") },
            text = {
                Column {
                    // The provider can only be changed before an operation exists. Changing it
                    // updates journalSettings.photoProvider, which feeds ocrProvider on the next
                    // recomposition when the photo has no stored provider, so the price text below
                    // follows the choice.
                    if (current.operationId == null) {
                        ProviderChoice(
                            "Распознавание:",
                            model.journalSettings.photoProvider,
                            model.siteAccess.providers("ocr"),
                            !model.busy,
                        ) { model.setProcessingProvider("ocr", it) }
                    }
                    Text(
                        "Фото будет отправлено на CalneRio и в ${providerTitle(ocrProvider)}. " +
                            "Текст дополнит встречу с пометкой фотографии. Фото не включаются в синхронизацию. " +
                            "Временная серверная копия зашифрована и удаляется после обработки или истечения суток ожидания. " +
                            "Неразборчивые места проверьте по оригиналу.",
                    )
                    // Any provider other than "yandex" gets the reservation text.
                    Text(
                        if (ocrProvider == "yandex") "Стоимость: 0,0152 кредита Яндекса за фото."
                        else "Временно резервируется до 0,09 кредита OpenAI. Неиспользованная часть возвращается.",
                    )
                    Text(model.siteBalanceText, style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                TextButton(onClick = { askOcr = false; model.recognizePhoto(requireNotNull(meetingId), photo.id) }) { Text("Принять") }
            },
            dismissButton = { TextButton(onClick = { askOcr = false }) { Text("Отмена") } },
        )
    }
}

@Composable
internal fun PhotoImage(photo: Photo, model: MemoViewModel, modifier: Modifier = Modifier, full: Boolean = false) {
    val context = LocalContext.current
    // All four states are keyed on both photo id and full, so a thumbnail and the full view keep
    // separate bitmaps. Opening another photo also resets zoom and pan.
    val image = remember(photo.id, full) { mutableStateOf<ImageBitmap?>(null) }
    val failed = remember(photo.id, full) { mutableStateOf(false) }
    val zoom = remember(photo.id, full) { mutableFloatStateOf(1f) }
    val pan = remember(photo.id, full) { mutableStateOf(Offset.Zero) }
    // A change of photo or mode cancels the running load and starts a new one.
    LaunchedEffect(photo.id, full) {
        try {
            val bytes = model.repository.photoBytes(photo, !full)
            image.value = withContext(Dispatchers.IO) {
                if (full) {
                    // Downsample large photos to roughly the screen size
                    val metrics = context.resources.displayMetrics
                    // The target is the longer screen side, so the decoded image covers the screen
                    // in either orientation.
                    val target = metrics.widthPixels.coerceAtLeast(metrics.heightPixels)
                    // With inJustDecodeBounds the decoder returns no bitmap and only fills
                    // outWidth and outHeight.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        .also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }
                    var sample = 1
                    // The sample doubles only while the halved size still reaches the target, so
                    // the decoded longer side stays at or above the target. For example, a 4000 px
                    // photo and a target of 1080 gives sample 2 and about 2000 px. A target of
                    // 2400 keeps sample 1. Unreadable bounds give -1, so the sample stays 1.
                    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= target) sample *= 2
                    BitmapFactory.decodeByteArray(
                        bytes,
                        0,
                        bytes.size,
                        BitmapFactory.Options().apply { inSampleSize = sample },
                    )?.asImageBitmap()
                } else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
            // Bytes that are no image decode to null: the photo is shown as unavailable.
            failed.value = image.value == null
        } catch (cause: Exception) {
            // Cancellation is rethrown, so a key change or leaving the composition stops the load
            // instead of marking the photo as failed.
            if (cause is CancellationException) throw cause
            failed.value = true
        }
    }
    Box(
        modifier
            .clipToBounds()
            .pointerInput(photo.id, full) {
                // Zoom is clamped to the range 1 to 6. Pan is clamped to half of the extra size at
                // the new zoom: a 1000 px wide box at zoom 3 allows ±1000 px, while zoom 1 allows
                // 0 and recentres the image.
                if (full) detectTransformGestures { _, translation, scale, _ ->
                    zoom.floatValue = (zoom.floatValue * scale).coerceIn(1f, 6f)
                    val next = pan.value + translation
                    val max = Offset(size.width * (zoom.floatValue - 1f) / 2f, size.height * (zoom.floatValue - 1f) / 2f)
                    pan.value = Offset(next.x.coerceIn(-max.x, max.x), next.y.coerceIn(-max.y, max.y))
                }
            }
            .pointerInput(photo.id, full) {
                if (full) detectTapGestures(onDoubleTap = {
                    zoom.floatValue = if (zoom.floatValue > 1f) 1f else 3f
                    pan.value = Offset.Zero
                })
            },
        contentAlignment = Alignment.TopStart,
    ) {
        image.value?.let {
            Image(
                bitmap = it,
                contentDescription = "Фотография",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().graphicsLayer(
                    scaleX = zoom.floatValue,
                    scaleY = zoom.floatValue,
                    translationX = pan.value.x,
                    translationY = pan.value.y,
                ),
            )
        } ?: Text(if (failed.value) "Фото недоступно" else "Загрузка фото…")
    }
}
