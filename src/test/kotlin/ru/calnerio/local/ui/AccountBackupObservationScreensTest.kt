/*
 * Drives MainActivity and its MemoViewModel through ScreenDriver under Robolectric. It covers the
 * site account, support chat, site sync conflicts, transcription and photo text recognition, AI
 * observations, and WebDAV backup and restore. Each test first opens a new working folder with a
 * password and starts a SiteStandIn server with an admin and one user account. One WebDavServer is
 * shared by the whole class. Screen actions click and type by visible text, then await conditions
 * on both the view model and the screen, because the work they start runs in the background. Site
 * jobs are advanced by calling TranscriptionWork.run directly in a loop until the expected result
 * appears.
 */
package ru.calnerio.local.ui

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.math.BigDecimal
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import ru.calnerio.local.MainActivity
import ru.calnerio.local.MemoApplication
import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.audio.TranscriptionWork
import ru.calnerio.local.backup.WebDavServer
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.network.SiteApi
import ru.calnerio.local.ui.ScreenDriver.await
import ru.calnerio.local.ui.ScreenDriver.click
import ru.calnerio.local.ui.ScreenDriver.shows
import ru.calnerio.local.ui.ScreenDriver.texts
import ru.calnerio.local.ui.ScreenDriver.type
import ru.calnerio.stubs.LocalDocumentsProvider
import ru.calnerio.stubs.SiteStandIn

/** The site account, support chat, AI observation and backup screens, against the stand-in site and a real WebDAV server. */
@RunWith(RobolectricTestRunner::class)
class AccountBackupObservationScreensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val password = "пароль папки"
    private lateinit var server: SiteStandIn
    private lateinit var anna: SiteStandIn.Account
    private lateinit var folder: Uri
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var vm: MemoViewModel
    /**
     * Read on each access, so it always returns the application's one repository, which the view
     * model also uses.
     */
    private val repository get() = (app as MemoApplication).repository

    @Before
    fun setUp() {
        // ScreenDriver.phone prepares the document folder that is opened as the working folder
        // below.
        folder = ScreenDriver.phone(app)
        server = SiteStandIn().start()
        server.addAccount("admin@example.org", "admin-secret")
        anna = server.addAccount("anna@example.org", "secret")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Asking the activity's ViewModelProvider returns the same MemoViewModel instance that the
        // screens use.
        vm = ViewModelProvider(activity.get())[MemoViewModel::class.java]
        ScreenDriver.idle()
        // A usage statistics prompt may appear on first start, and it would cover the screens the
        // tests click through.
        if (shows("Статистика использования")) click("Закрыть")
        vm.selectFolder(folder)
        // selectFolder checks the folder in the background; folderContainsArchive stays null until
        // that check is done, so open must wait for it.
        await("the folder check") { vm.folderContainsArchive != null && !vm.busy }
        vm.open(password)
        await("the folder") { vm.vault.value.opened && !vm.busy }
    }

    @After
    fun tearDown() {
        // runCatching makes sure server.shutdown still runs if the activity fails while being torn
        // down.
        runCatching { activity.pause().stop().destroy() }
        server.shutdown()
    }

    private fun login(email: String, secret: String) {
        // Tab 2 is the settings tab; login is only reached from there.
        if (vm.tab != 2) click("Настройки")
        click("Войти в аккаунт")
        type("E-mail", email)
        type("Пароль", secret)
        click("Войти")
        await("the login") { vm.siteEmail == email && !vm.busy }
        // Logging in may end with a dialog that needs confirming before the next click.
        if (shows("OK")) click("OK")
    }

    private fun pickFolder(uri: Uri) {
        // Answers the activity's pending request with the folder Uri and asserts that the request
        // was a document tree picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ScreenDriver.answer(activity.get(), Intent().setData(uri)).action)
    }

    @Test
    fun siteLoginShowsTheBalanceAndTheCreditHistory() {
        // The entry is added to the account before login, so the history screen must show it from
        // the server.
        anna.history += JSONObject().put("created_at", "2026-01-05T10:00:00Z").put("kind", "transcribe").put("credits", "-1.5")
        login("anna@example.org", "secret")
        // The balance text starts as "—" until the server's reply arrives, so the wait includes
        // that check to avoid matching the placeholder.
        await("the balance") { shows("anna@example.org") && shows("Баланс: ") && vm.siteBalanceText != "—" }
        assertTrue(shows("Баланс: ${vm.siteBalanceText}"))
        click("История кредитов")
        await("the history") { !vm.busy && shows("transcribe") }
        assertTrue(texts().any { "-1.5" in it })
    }

    @Test
    fun aSupportMessageReachesTheAdminInboxAndTheAnswerComesBack() {
        login("anna@example.org", "secret")
        click("Написать администратору")
        await("the chat") { !vm.supportBusy && shows("Сообщения администратору") }
        type("Сообщение", "Не приходит расшифровка")
        click("Отправить")
        await("the sent message") { !vm.supportSending && vm.supportMessages.any { it.own && it.text == "Не приходит расшифровка" } }
        // The admin (account "1") answers from the inbox on another device.
        val api = SiteApi()
        runBlocking {
            val admin = api.login("admin@example.org", "admin-secret").token
            // The user is the admin's only contact, listed under the user's e-mail.
            val contact = api.messages(admin, JSONObject().put("mode", "inbox").put("search", "").put("page", 1)).getJSONArray("contacts").getJSONObject(0)
            assertEquals("anna@example.org", contact.getString("label"))
            api.messages(admin, JSONObject().put("mode", "send").put("peer_id", contact.getLong("id")).put("text", "Проверьте баланс минут").put("request_id", "answer-1"))
        }
        // Leaving the chat and opening it again reloads it from the server, which brings in the
        // admin's answer under a label starting with "Админ-группа".
        click("← Настройки")
        click("Написать администратору")
        await("the admin's answer") { shows("Проверьте баланс минут") && texts().any { it.startsWith("Админ-группа") } }
    }

    @Test
    fun aClientSyncedToTheSiteAndChangedOnBothSidesIsResolvedFromTheConflicts() {
        login("anna@example.org", "secret")
        click("Синхронизация с сайтом")
        click("Включить")
        await("sync on") { vm.syncEnabled && !vm.busy }
        val client = Client(number = 1, name = "Анна")
        vm.save(client) {}
        click("Проверить изменения сейчас")
        // The server stores synced records under "<kind>:<id>", and the second part of each entry
        // holds the record's JSON.
        val key = "client:${client.id}"
        await("the client on the site") { anna.records.containsKey(key) && !vm.syncRunning }
        // The description is changed on the server, then differently on the phone, so the next
        // check sees changes on both sides and reports one conflict.
        server.edit(anna, "client", JSONObject(anna.records.getValue(key).second.toString()).put("description", "на сайте"))
        vm.save(client.copy(description = "на телефоне")) {}
        await("the saved change") { !vm.busy && !vm.syncRunning }
        click("Проверить изменения сейчас")
        await("the conflict") { !vm.syncRunning && shows("Конфликты: 1") }
        click("Конфликты: 1")
        assertTrue(shows("Клиент · Анна"))
        // Choosing the server copy must overwrite the local client's description.
        click("Взять с сайта")
        await("the resolution") { !vm.busy && vm.syncConflicts.isEmpty() }
        assertEquals("на сайте", runBlocking { repository.loadClient(client.id) }.description)
    }

    /** The site's jobs run as WorkManager runs TranscriptionWork, one pass after another. */
    private fun runSiteJobs(what: String, done: () -> Boolean) {
        val fingerprint = runBlocking { repository.vaultFingerprint() }
        // Each poll checks done first. If it is still false, it runs one TranscriptionWork pass
        // for this vault's fingerprint and returns false, so the next poll sees the pass's result.
        await(what) { done() || runBlocking { TranscriptionWork.run(app, fingerprint, null) {} }.let { false } }
    }

    @Test
    fun anAudioReflectionIsTranscribedAndAPhotoRecognisedIntoTheMeeting() {
        login("anna@example.org", "secret")
        val client = Client(number = 1, name = "Анна")
        vm.save(client) {}
        await("the client") { !vm.busy && vm.vault.value.snapshot.clients.isNotEmpty() }
        val meeting = Meeting(clientId = client.id, number = 1, markdown = "Встреча")
        vm.save(meeting) {}
        await("the meeting") { !vm.busy && vm.vault.value.snapshot.meetings.isNotEmpty() }
        // The stand-in site hears the text that the audio file holds.
        val audio = File(app.cacheDir, "voice.m4a").apply { writeText("сегодня говорили о планах") }
        // The recording is attached through the repository directly, leaving only the
        // transcription to the screens.
        runBlocking { repository.attachRecording(meeting.id, audio, 90_500) }
        vm.showMeeting(meeting)
        await("the meeting page") { shows("Аудиорефлексии · 1") }
        // prefix = true matches the audio actions button by the start of its label.
        click("Действия с аудио: ", prefix = true)
        click("Расшифровать")
        runSiteJobs("the transcript") { runBlocking { repository.loadMeeting(meeting.id) }.reflections.single().transcriptionStatus == TranscriptionStatus.COMPLETE }
        await("the transcript on the page") { shows("Текст расшифровки добавлен во встречу") }
        assertTrue(runBlocking { repository.loadMeeting(meeting.id) }.markdown.contains("сегодня говорили о планах"))

        val image = File(app.cacheDir, "photo.png")
        image.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("+")
        click("Выбрать фото")
        // Answers the image picker with the PNG written above.
        ScreenDriver.answer(activity.get(), Intent().setData(Uri.fromFile(image)))
        await("the thumbnail") { !vm.busy && shows("Фотография") }
        click("Фотография")
        click("Распознать текст")
        click("Принять")
        runSiteJobs("the photo's text") { runBlocking { repository.loadMeeting(meeting.id) }.photos.single().ocrStatus == TranscriptionStatus.COMPLETE }
        // A plain 40×30 bitmap holds no text, so recognition adds the no-text-found notice to the
        // meeting.
        assertTrue(runBlocking { repository.loadMeeting(meeting.id) }.markdown.contains("Текст на фото не найден"))
    }

    /** An observation over two meetings of a new client, quoted and sent from the editor; returns its meeting's id. */
    private fun sendObservation(): String {
        login("anna@example.org", "secret")
        val client = Client(number = 1, name = "Анна")
        vm.save(client) {}
        await("the client") { !vm.busy && vm.vault.value.snapshot.clients.isNotEmpty() }
        listOf("Первая встреча: тревога", "Вторая встреча: спокойнее").forEachIndexed { i, text ->
            vm.save(Meeting(clientId = client.id, number = i + 1, date = "2026-01-0${i + 1}", markdown = text)) {}
            await("meeting ${i + 1}") { !vm.busy && vm.vault.value.snapshot.meetings.size == i + 1 }
        }
        vm.showClient(client.id)
        await("the client page") { shows("1 · Анна") }
        click("Действия с клиентом")
        click("Посмотреть с помощью ИИ")
        type("Вопрос для рефлексии", "Что меняется от встречи к встрече?")
        // The flow runs from the question to the record selection, the materials review, the cost
        // quote and the send. Each step waits for the view model to be idle before moving on.
        click("Продолжить к выбору записей")
        click("Просмотреть материалы")
        await("the materials") { !vm.busy && shows("Записей: 2") }
        click("Рассчитать стоимость")
        await("the quote") { !vm.busy && texts().any { it.startsWith("Оценка: ") } }
        click("Отправить и создать наблюдение")
        await("the observation page") { !vm.busy && shows("Вопрос: Что меняется от встречи к встрече?") }
        return requireNotNull(vm.meetingId)
    }

    // A tall screen holds the whole editor and page without scrolling.
    @Test
    @Config(qualifiers = "h1600dp")
    fun anObservationOverTwoMeetingsIsCreatedAndCommented() {
        val id = sendObservation()
        val observed = { vm.vault.value.snapshot.meetings.single { it.id == id }.observation!! }
        // Both meetings are recorded as sources, labelled by number and date; sorting makes the
        // check independent of their order.
        assertEquals(listOf("Встреча № 1 · 2026-01-01", "Встреча № 2 · 2026-01-02"), observed().sources.map { it.label }.sorted())
        runSiteJobs("the answer") { observed().status == TranscriptionStatus.COMPLETE && shows("Источники") }
        type("Мой комментарий", "Согласна с выводом")
        click("Сохранить комментарий")
        await("the comment") { !vm.busy && observed().comment == "Согласна с выводом" }
        // A source link names its meeting and version, and clicking it opens that source meeting
        // instead of the observation.
        click("Встреча № 1 · 2026-01-01 · версия 1")
        await("the source meeting") { vm.meetingId != id && shows("Первая встреча: тревога") }
    }

    @Test
    @Config(qualifiers = "h1600dp")
    fun aFailedObservationIsRetriedWithTheSameRequestOnceCreditsAreBack() {
        // With both credit balances at zero, the first pass fails with the insufficient-credits
        // message.
        anna.credits = BigDecimal.ZERO
        anna.yandexCredits = BigDecimal.ZERO
        val id = sendObservation()
        runSiteJobs("the failure") { shows("Анализ не выполнен: Недостаточно кредитов") }
        anna.credits = BigDecimal.TEN
        anna.yandexCredits = BigDecimal.TEN
        // The retry sends the same request again with the same limit, and now succeeds because
        // credits are back.
        click("Повторить с тем же запросом и лимитом")
        runSiteJobs("the answer") { vm.vault.value.snapshot.meetings.single { it.id == id }.observation!!.status == TranscriptionStatus.COMPLETE }
        await("the answer on the page") { shows("Чаще всего") && !shows("Анализ не выполнен") }
    }

    @Test
    fun aWebDavBackupRunsListsItsCopiesAndRestoresIntoAnEmptyFolder() {
        vm.save(Client(number = 7, name = "Вера")) {}
        await("the client") { !vm.busy && vm.vault.value.snapshot.clients.isNotEmpty() }
        click("Настройки")
        click("Резервные копии и восстановление")
        click("WebDAV")
        // The WebDAV profile points at the class-wide WebDavServer using its fixed login, and is
        // saved for this working folder.
        type("Адрес WebDAV · https://…/", webDav.url)
        type("Логин облака", WebDavServer.USER)
        type("Пароль приложения облака", WebDavServer.PASSWORD)
        click("Только по Wi-Fi")
        click("Сохранить настройки для этой рабочей папки")
        await("the saved profile") { !vm.busy && shows("Создать копию сейчас") && vm.error == null }
        click("Создать копию сейчас")
        await("the copy") { shows("Копия сохранена", ) }
        click("Обзор копий")
        click("Найти копии в выбранном облаке")
        await("the copies") { texts().any { "mmcopy-" in it } }
        // Picks the first listed copy, whose name contains "mmcopy-".
        click(texts().first { "mmcopy-" in it })
        type("Пароль рабочей папки из копии", password)
        click("Выбрать пустую рабочую папку")
        // The restore target is a new, empty folder from the same provider; when the restore
        // finishes it becomes the open working folder, containing the backed-up client.
        val empty = LocalDocumentsProvider.folder(app, "Восстановлено")
        pickFolder(empty)
        click("Восстановить")
        await("the restored folder") { !vm.busy && vm.folderUri == empty && vm.vault.value.opened }
        assertEquals(listOf("Вера"), vm.vault.value.snapshot.clients.map { it.name })
    }

    companion object {
        /**
         * Started once before all tests and closed after all of them, so every test shares one
         * WebDAV server.
         */
        lateinit var webDav: WebDavServer

        @JvmStatic
        @BeforeClass
        fun startWebDav() { webDav = WebDavServer() }

        @JvmStatic
        @AfterClass
        fun stopWebDav() = webDav.close()
    }
}
