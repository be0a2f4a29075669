/*
 * Drives the journal, clients, client and meeting pages and the editor. Unlike CalneRioAppTest,
 * setUp skips onboarding: it calls selectFolder and open on the model directly, then closes the
 * usage notice, so each test starts on the main screen. The helpers client and meetingPage create
 * data through vm.save and wait until the vault snapshot holds it. Pickers, the camera and share
 * sheets are answered with ScreenDriver.answer or read from the activity's shadow.
 * Recording-service intents are handed over by hand with runStartedServices. tap waits for the
 * model to be idle before each click, so buttons greyed out during an operation are not pressed
 * too early.
 */
package ru.calnerio.local.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import ru.calnerio.local.MainActivity
import ru.calnerio.local.MemoApplication
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.audio.RecordingService
import ru.calnerio.local.audio.importableWav
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.ui.ScreenDriver.await
import ru.calnerio.local.ui.ScreenDriver.click
import ru.calnerio.local.ui.ScreenDriver.shows
import ru.calnerio.local.ui.ScreenDriver.texts
import ru.calnerio.local.ui.ScreenDriver.type
import ru.calnerio.stubs.SiteStandIn

/** The journal, clients, client and meeting pages and the editor, driven through their screens. */
@RunWith(RobolectricTestRunner::class)
class JournalPagesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val password = "пароль папки"
    private lateinit var server: SiteStandIn
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var vm: MemoViewModel

    @Before
    fun setUp() {
        val folder = ScreenDriver.phone(app)
        server = SiteStandIn().start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        vm = ViewModelProvider(activity.get())[MemoViewModel::class.java]
        vm.selectFolder(folder)
        // selectFolder starts an asynchronous check; folderContainsArchive stays null until it
        // knows whether the folder holds records, and open must wait for that.
        await("the folder check") { vm.folderContainsArchive != null && !vm.busy }
        vm.open(password)
        await("the main screen") { vm.vault.value.opened && !vm.busy && shows("Журнал") }
        // The notice covers the main screen and is closed so later clicks reach the page behind
        // it.
        await("the usage notice") { shows("Статистика использования") }
        click("Закрыть")
    }

    /** What this test opened on the "phone" stays out of the next test. */
    @After
    fun tearDown() {
        server.shutdown()
        runCatching { activity.pause().stop().destroy() }
        // The repository is closed last, after the activity has been destroyed.
        kotlinx.coroutines.runBlocking { (app as MemoApplication).repository.close() }
    }

    /** Clicks [label] once no operation runs, as a user would wait for an enabled button. */
    private fun tap(label: String, prefix: Boolean = false) {
        // A click while busy could hit a disabled button and be lost; waiting first makes each tap
        // count.
        await("the app to be idle") { !vm.busy }
        click(label, prefix)
    }

    private fun client(number: Int, name: String): Client =
        Client(number = number, name = name).also { vm.save(it) {}; await("the client") { !vm.busy && vm.vault.value.snapshot.clients.any { c -> c.id == it.id } } }

    private fun meetingPage(text: String = "Первая встреча"): Meeting {
        // Always a first meeting of a client numbered 1 named Анна; only the text varies.
        val meeting = Meeting(clientId = client(1, "Анна").id, number = 1, markdown = text)
        vm.save(meeting) {}
        await("the meeting") { !vm.busy && vm.vault.value.snapshot.meetings.any { it.id == meeting.id } }
        vm.showMeeting(meeting)
        // The audio section heading shows that the meeting page itself is drawn, not only that the
        // model moved.
        await("the meeting page") { vm.meetingId == meeting.id && shows("Аудиорефлексии") }
        return meeting
    }

    /**
     * Reads the meeting again from the latest snapshot, since the object meetingPage returns lacks
     * later attachments; deleted meetings stay listed with their flag, so this still finds them.
     */
    private fun current(meeting: Meeting) = vm.vault.value.snapshot.meetings.first { it.id == meeting.id }

    /** The service intents the app sent, handed to the recording service as Android would. */
    private fun runStartedServices(controller: org.robolectric.android.controller.ServiceController<RecordingService>?): org.robolectric.android.controller.ServiceController<RecordingService> {
        // The next service intent the app asked Android to start; the test fails if there is none.
        val intent = requireNotNull(shadowOf(app).nextStartedService) { "no service started" }
        // Only the first call builds and creates the service; later calls reuse the controller so
        // pause, resume and stop reach the same instance.
        val service = controller ?: Robolectric.buildService(RecordingService::class.java, intent).create()
        // Delivered as a start command with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1)
        ScreenDriver.idle()
        return service
    }

    @Test
    fun clientsAreCreatedAndFoundBySearch() {
        tap("Клиенты")
        for (name in listOf("Анна", "Борис")) {
            tap("+ Клиент")
            type("Имя или псевдоним", name)
            tap("Сохранить")
            // Each new row reads "number · name", and the new-client form must be gone before the
            // next one is added.
            await("the client $name") { !vm.busy && shows("· $name") && !shows("Новый клиент") }
        }
        type("Поиск по имени или коду", "Бор")
        // "Бор" matches only Борис, whose number is 2, and hides Анна's row.
        await("the search") { shows("2 · Борис") && !shows("1 · Анна") }
        tap("2 · Борис", prefix = true)
        await("the client page") { vm.clientId == vm.vault.value.snapshot.clients.single { it.name == "Борис" }.id && shows("+ Встреча") }
    }

    @Test
    fun meetingsAreWrittenWithTheirDraftKeptAndTheJournalListsThemNewestFirstInPages() {
        for ((number, name) in listOf(1 to "Анна", 2 to "Борис")) {
            // Each client gets one meeting, so both pages show meeting number 1.
            vm.showClient(client(number, name).id)
            await("the client page") { shows("+ Встреча") }
            tap("+ Встреча")
            type("Текст", "Встреча с клиентом $name")
            tap("Сохранить")
            await("the saved meeting") { !vm.busy && shows("Встреча № 1") && shows("Изменить") }
        }
        // A change left unsaved is kept on the phone and fills the form again.
        tap("Изменить")
        type("Текст", "Встреча с клиентом Борис, дополнено")
        // Typing alone saves a draft on the phone, without pressing save.
        await("the draft") { vm.draftStatus == "Черновик сохранён на телефоне" }
        tap("Закрыть")
        tap("Изменить")
        assertTrue(shows("Встреча с клиентом Борис, дополнено"))
        tap("Сохранить")
        await("the saved text") { !vm.busy && vm.vault.value.snapshot.meetings.any { it.markdown == "Встреча с клиентом Борис, дополнено" } }
        // Saving the meeting discards its draft.
        assertTrue(vm.editorDrafts.isEmpty())

        vm.goToJournal()
        // The backup reminder opens over the journal and is dismissed before the list is read.
        await("the backup reminder") { shows("Резервной копии этой рабочей папки давно не было") }
        tap("Понятно")
        await("the journal") { shows("1 · Анна") && shows("2 · Борис") }
        val order = texts()
        // Screen texts come in node order, so the newer meeting of Борис must appear before
        // Анна's.
        assertTrue(order.indexOfFirst { it.contains("2 · Борис") } < order.indexOfFirst { it.contains("1 · Анна") })
        // With one record per page, the two meetings fall on two pages, and the page button "2"
        // shows the older one.
        vm.saveJournalSettings(vm.journalSettings.copy(recordsPerPage = 1))
        await("one entry a page") { shows("2 · Борис") && !shows("1 · Анна") }
        tap("2")
        await("the second page") { shows("1 · Анна") && !shows("2 · Борис") }
    }

    @Test
    fun anImportedAudioFileIsPlayedAndStopped() {
        val meeting = meetingPage()
        val uri = importableWav(app)
        // Every media source reports 4200 ms, which the page shows as 0:04.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4200, 0) }
        tap("Добавить аудиофайл")
        // Answers the file picker with the WAV file's URI.
        ScreenDriver.answer(activity.get(), Intent().setData(uri))
        await("the attached audio") { !vm.busy && current(meeting).audioReflections.size == 1 && shows("0:04") }
        // The same button starts and stops playback; a prefix match is used because the label
        // carries more text after the word.
        tap("Воспроизвести:", prefix = true)
        await("playback") { vm.playingId == current(meeting).audioReflections.single().id }
        tap("Воспроизвести:", prefix = true)
        await("playback stopped") { vm.playingId == null }
    }

    @Test
    fun aRecordingIsPausedAndStoppedIntoAReflection() {
        val meeting = meetingPage()
        // With the microphone permission granted, the recording starts without a permission
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap("● Записать")
        // null: no service exists yet, so this call builds it.
        val service = runStartedServices(null)
        val state = RecordingService.state.value
        assertTrue(state.active)
        // Robolectric's MediaRecorder writes nothing: the microphone's bytes are put in its file here.
        File(app.noBackupFilesDir, "pending-audio/${state.sessionId}.m4a").writeBytes(ByteArray(4096) { it.toByte() })
        await("the recording bar") { shows("● Запись") }
        tap("Пауза")
        // Pause, resume and stop each send a new intent, which must be handed to the same service.
        runStartedServices(service)
        await("the pause") { RecordingService.state.value.paused && shows("Продолжить") }
        tap("Продолжить")
        runStartedServices(service)
        tap("Стоп")
        runStartedServices(service)
        // savedReflectionId is set once stop has turned the recording into a reflection of the
        // meeting.
        await("the saved reflection") { RecordingService.state.value.savedReflectionId != null && !vm.busy && shows("Аудиорефлексии · 1") }
        assertEquals(1, current(meeting).audioReflections.size)
    }

    @Test
    fun aPhotoIsAddedAndDeletedOnlyWithTheFolderPassword() {
        val meeting = meetingPage()
        val image = File(app.cacheDir, "photo.png")
        // A small 40x30 PNG written to the cache, which the picker answer points at.
        image.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // "+" opens the add-photo menu with its picker and camera choices.
        tap("+")
        tap("Выбрать фото")
        ScreenDriver.answer(activity.get(), Intent().setData(Uri.fromFile(image)))
        await("the photo") { !vm.busy && current(meeting).photos.size == 1 && shows("Фотографии · 1") }
        // The thumbnail is found by its content description once it has loaded.
        await("the thumbnail") { shows("Фотография") }
        tap("Фотография")
        tap("Удалить фото")
        type("Пароль", "не тот пароль")
        tap("Удалить")
        // A wrong password sets an error and leaves the photo in place.
        await("the refusal") { !vm.busy && vm.error != null }
        assertEquals(1, current(meeting).photos.size)
        tap("Понятно")
        type("Пароль", password)
        tap("Удалить")
        await("the deletion") { !vm.busy && current(meeting).photos.isEmpty() && shows("Фотографии · 0") }
    }

    @Test
    fun aPhotoTakenWhileTheActivityIsRecreatedIsAdded() {
        val meeting = meetingPage()
        tap("+")
        tap("Сфотографировать")
        // The URI the app asked the camera to write into through EXTRA_OUTPUT.
        val capture = requireNotNull(shadowOf(activity.get()).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java))
        // The new window attaches on its first frame, which a paused choreographer holds back.
        ShadowChoreographer.setPaused(false)
        ScreenDriver.idle()
        // The activity is recreated while the camera result is still pending, and the photo must
        // still reach the meeting.
        activity.recreate()
        ShadowChoreographer.setPaused(true)
        // Writes a JPEG to the capture URI, as a camera app would.
        app.contentResolver.openOutputStream(capture)!!.use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // An empty intent is enough, because the image already sits at the capture URI.
        ScreenDriver.answer(activity.get(), Intent())
        await("the photo") { !vm.busy && current(meeting).photos.size == 1 && shows("Фотографии · 1") }
    }

    @Test
    fun aMeetingIsExportedAsMarkdownAndTheClientsJournalShared() {
        val meeting = meetingPage("Текст встречи для экспорта")
        val target = File(app.cacheDir, "export.md")
        tap("Экспорт .md")
        ScreenDriver.answer(activity.get(), Intent().setData(Uri.fromFile(target)))
        // Export writes the file and sets a notice; the notice is cleared next so it does not
        // cover the client page.
        await("the export") { !vm.busy && target.exists() && vm.notice != null }
        assertTrue(target.readText().contains("Текст встречи для экспорта"))
        vm.notice = null

        vm.showClient(meeting.clientId)
        await("the client page") { shows("+ Встреча") }
        tap("Действия с клиентом")
        tap("Поделиться журналом · файл")
        tap("Поделиться файлом")
        // Sharing a journal file first asks for confirmation that an unencrypted file will leave
        // the app.
        assertTrue(shows("Передать незашифрованный файл?"))
        tap("Продолжить")
        await("the share sheet") { !vm.busy && shadowOf(activity.get()).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals(Intent.ACTION_SEND, send?.action)
        assertNotNull(send?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun aMeetingAndAClientAreDeletedOnlyWithTheFolderPassword() {
        val meeting = meetingPage()
        // The first tap opens the password dialog; the second finds the dialog's button first,
        // because the newest window's nodes come first.
        tap("Удалить")
        type("Пароль рабочей папки", "не тот пароль")
        tap("Удалить")
        await("the refusal") { !vm.busy && vm.error != null }
        assertFalse(current(meeting).deleted)
        tap("Понятно")
        type("Пароль рабочей папки", password)
        tap("Удалить")
        // The meeting stays in the snapshot marked deleted, so the check looks for no undeleted
        // copy, and the page is closed.
        await("the meeting deleted") { !vm.busy && vm.vault.value.snapshot.meetings.none { it.id == meeting.id && !it.deleted } && vm.meetingId == null }

        vm.showClient(meeting.clientId)
        await("the client page") { shows("+ Встреча") }
        tap("Действия с клиентом")
        tap("Удалить клиента")
        type("Пароль рабочей папки", password)
        tap("Удалить")
        // activeClients leaves out deleted clients, so it is empty once the only client is gone.
        await("the client deleted") { !vm.busy && vm.vault.value.snapshot.activeClients().isEmpty() && vm.clientId == null }
    }
}
