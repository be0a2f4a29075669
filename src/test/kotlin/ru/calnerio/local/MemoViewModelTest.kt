/*
 * Each test starts from setUp, which prepares device keys, a test site with two accounts, a
 * document folder and a WorkManager that runs its bookkeeping on the calling thread, and only then
 * starts MainActivity so it finds them ready. The helpers build state through the view model
 * alone: createFolder must run before newClient, and newClient before newMeeting, because each
 * needs what the previous one made. Every action is asynchronous, so await keeps idling the main
 * looper and sleeping until a condition on the view model holds. Tests that restart the app call
 * start again, which replaces both activity and vm.
 */
package ru.calnerio.local

import android.app.Application
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import ru.calnerio.local.backup.BackupConfig
import ru.calnerio.local.backup.BackupPreferences
import ru.calnerio.local.backup.BackupSchedule
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.ui.ScreenDriver
import ru.calnerio.stubs.DeviceKeyStore
import ru.calnerio.stubs.LocalDocumentsProvider
import ru.calnerio.stubs.SiteStandIn

/** The app's jobs through MemoViewModel as MainActivity creates it, against the stand-in site and folder. */
@RunWith(RobolectricTestRunner::class)
class MemoViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The same password creates the folder, reopens it, unlocks the app and confirms deletions, so
     * the wrong-password checks only need some other string.
     */
    private val password = "пароль папки"
    private lateinit var server: SiteStandIn
    private lateinit var anna: SiteStandIn.Account
    private lateinit var folder: Uri
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var vm: MemoViewModel

    @Before
    fun setUp() {
        ScreenDriver.reset()
        DeviceKeyStore.install()
        server = SiteStandIn().start()
        // Only the anna account is used by these tests; the admin account is registered first and
        // left alone.
        server.addAccount("admin@example.org", "admin-secret")
        anna = server.addAccount("anna@example.org", "secret")
        // Creating the provider through Robolectric registers it with the content resolver, so the
        // folder Uri made next resolves through it.
        Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(LocalDocumentsProvider.info())
        folder = LocalDocumentsProvider.folder(app, "CalneRio")
        // This test's WorkManager, running its bookkeeping on the calling thread.
        val executor = SynchronousExecutor()
        // createTestWorkManager is looked up by class name and invoked with a null receiver, as
        // for a static method; setDelegate then makes WorkManager.getInstance return it. One
        // SynchronousExecutor serves both as the work executor and behind the task executor.
        WorkManagerImpl.setDelegate(Class.forName("androidx.work.impl.WorkManagerImplExtKt")
            .getMethod("createTestWorkManager", Context::class.java, Configuration::class.java, TaskExecutor::class.java)
            .invoke(null, app, Configuration.Builder().setExecutor(executor).build(), WorkManagerTaskExecutor(executor)) as WorkManagerImpl)
        ScreenDriver.online(app)
        // Started last, so the activity and its view model meet the folder, site and WorkManager
        // already set up.
        start()
    }

    @After
    fun tearDown() = server.shutdown()

    /** Starts MainActivity and takes the view model it made. */
    private fun start() {
        // setup() takes the activity through create, start and resume; ViewModelProvider on the
        // same activity returns the instance MainActivity already holds, not a new one.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        vm = ViewModelProvider(activity.get())[MemoViewModel::class.java]
    }

    /** Runs the main looper until [done] holds, while IO work finishes on its own threads. */
    private fun await(what: String = "the condition", done: () -> Boolean) {
        // At most 3000 rounds, each advancing the main clock by 10 ms and sleeping 10 ms of real
        // time, so a wait gives up after roughly 30 s of real sleep.
        repeat(3_000) {
            // The main clock moves with real time, so delays on the main thread (sync's wait) come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            // The real sleep lets work running on IO threads make progress between checks.
            Thread.sleep(10)
        }
        // The failure message carries the view model's error, notice and sync status, which
        // usually tell why the condition never held.
        throw AssertionError("timed out waiting for $what; error: ${vm.error}, notice: ${vm.notice}, sync: ${vm.syncStatus}")
    }

    /**
     * Waits until no action is busy; it returns at once if the action has not yet set busy.
     */
    private fun idle() = await("the action") { !vm.busy }

    private fun createFolder() {
        vm.selectFolder(folder)
        // folderContainsArchive stays null until the check finishes; false means the picked folder
        // holds no archive yet, so the open below sets a new one up.
        await("the folder check") { vm.folderContainsArchive != null }
        assertEquals(false, vm.folderContainsArchive)
        vm.open(password)
        await("the folder to open") { vm.vault.value.opened && !vm.busy }
        assertNull(vm.error)
    }

    private fun newClient(name: String): Client {
        assertTrue(vm.allowNewClient())
        // The number is one past the current client count, so the first client in an empty folder
        // gets 1.
        val client = Client(number = vm.vault.value.snapshot.clients.size + 1, name = name)
        var saved = false
        vm.save(client) { saved = true }
        // Waiting on the callback as well as busy keeps the helper from returning before the save
        // has even started.
        await("the client") { saved && !vm.busy }
        return client
    }

    private fun newMeeting(client: Client, text: String): Meeting {
        val meeting = Meeting(clientId = client.id, number = 1, markdown = text)
        vm.save(meeting) {}
        // The save callback is ignored here, so the wait is for the meeting to appear in the
        // snapshot.
        await("the meeting") { !vm.busy && vm.vault.value.snapshot.meetings.any { it.id == meeting.id } }
        return meeting
    }

    @Test
    fun createsAWorkingFolderAndReopensItWithItsPassword() {
        createFolder()
        val client = newClient("Анна Тестовая")
        // Every file in the working folder is read as UTF-8 and must not contain the client's
        // name, so nothing is stored as readable text.
        assertTrue(LocalDocumentsProvider.storage(app).resolve("CalneRio").walk().filter { it.isFile }
            .none { "Анна Тестовая" in it.readBytes().toString(Charsets.UTF_8) })
        vm.lock()
        await("the folder to close") { !vm.vault.value.opened && !vm.busy }
        // A wrong password must leave the folder closed and set an error, without disturbing the
        // later open with the right one.
        vm.open("не тот пароль")
        idle()
        assertNotNull(vm.error)
        assertFalse(vm.vault.value.opened)
        vm.open(password)
        await("the folder to reopen") { vm.vault.value.opened && !vm.busy }
        assertTrue(vm.vault.value.snapshot.clients.any { it.id == client.id })
    }

    @Test
    fun leavingTheAppLocksItUntilTheFolderPasswordIsGiven() {
        createFolder()
        // Stopping the activity is the app going to the background; with lockOnBackground on, the
        // app becomes locked.
        activity.stop()
        assertTrue(vm.lockOnBackground)
        assertTrue(vm.appLocked)
        activity.start()
        // No screen lock on this phone: the app says so and waits for the folder password.
        assertNotNull(vm.authenticationMessage)
        // A wrong folder password leaves the app locked and sets an error; only the right one
        // clears both the lock and the authentication message.
        vm.enterWithPassword("не тот пароль")
        idle()
        assertNotNull(vm.error)
        assertTrue(vm.appLocked)
        vm.enterWithPassword(password)
        idle()
        assertFalse(vm.appLocked)
        assertNull(vm.authenticationMessage)
    }

    @Test
    fun theRememberUnlockChoiceIsKeptForTheNextStart() {
        // Remembering the unlock is on when the test starts.
        assertTrue(vm.rememberUnlock)
        vm.updateRememberUnlock(false)
        idle()
        assertFalse(vm.rememberUnlock)
        // Destroying the activity drops its view model; the next start builds a new one, which can
        // only see false if the choice was stored.
        activity.pause().stop().destroy()
        start()
        assertFalse(vm.rememberUnlock)
    }

    @Test
    fun aRememberedUnlockResumesTheFolderAfterARestart() {
        createFolder()
        // A new process: the shared repository is closed and a new activity makes a new model.
        runBlocking { (app as MemoApplication).repository.close() }
        activity.pause().stop().destroy()
        start()
        assertTrue(vm.appLocked)
        // Stands for a passed device authentication; the folder then reopens with no password, and
        // the app unlocks once it is open.
        vm.enterAuthenticated()
        await("the resumed folder") { vm.vault.value.opened && !vm.busy }
        assertFalse(vm.appLocked)
    }

    @Test
    fun opensTheDemoFolder() {
        // The demo needs neither a picked folder nor a password.
        vm.openDemo()
        await("the demo") { vm.vault.value.opened && !vm.busy }
        assertTrue(vm.vault.value.demo)
        assertTrue(vm.vault.value.snapshot.clients.isNotEmpty())
    }

    @Test
    fun savesAClientAndAMeetingAndDeletesThemWithThePassword() {
        createFolder()
        val client = newClient("Борис")
        val meeting = newMeeting(client, "Первая встреча")
        vm.showClient(client.id)
        vm.showMeeting(meeting)
        // The meeting page must be shown before deleting so the navigation after deletion can be
        // checked below.
        await("the meeting page") { vm.meetingId == meeting.id && !vm.busy }
        var deleted = false
        // With a wrong password the callback is never called, an error is set and the meeting
        // stays.
        vm.deleteMeeting(meeting.id, "не тот пароль") { deleted = true }
        idle()
        assertFalse(deleted)
        assertNotNull(vm.error)
        vm.deleteMeeting(meeting.id, password) { deleted = true }
        idle()
        assertTrue(deleted)
        // Passes whether the meeting is gone from the snapshot or kept with deleted set.
        assertTrue(vm.vault.value.snapshot.meetings.none { it.id == meeting.id && !it.deleted })
        // The deleted meeting's page is left for the client's page.
        assertNull(vm.meetingId)
        assertEquals(client.id, vm.clientId)
        vm.deleteClient(client.id, password) {}
        idle()
        assertTrue(vm.vault.value.snapshot.clients.none { it.id == client.id && !it.deleted })
        // Deleting the shown client leaves its page too.
        assertNull(vm.clientId)
    }

    @Test
    fun logsInToTheSiteAndSyncsBothWays() {
        createFolder()
        vm.siteLogin("anna@example.org", "secret")
        await("the login") { vm.siteEmail != null && !vm.busy }
        assertEquals("anna@example.org", vm.siteEmail)
        vm.enableSync(true)
        await("sync on") { vm.syncEnabled && !vm.busy }
        val client = newClient("Анна")
        // The site stores the client under "client:" plus its id; waiting for syncRunning to clear
        // keeps the later manual sync from overlapping an automatic one.
        await("the client on the site") { anna.records.containsKey("client:${client.id}") && !vm.syncRunning }
        // A change made on the site itself: a second client whose id the phone has never seen.
        server.edit(anna, "client", JSONObject().put("id", "remote-1").put("number", 2).put("name", "Вера")
            .put("description", "").put("deleted", false))
        // A manual sync right after the last one is not held back by the automatic throttle.
        vm.synchronize()
        await("the remote client") { vm.vault.value.snapshot.clients.any { it.name == "Вера" } }
    }

    @Test
    fun refreshesTheNewsAndMarksThemRead() {
        // addNews returns the item's id, which is looked for in the view model's news below.
        val id = server.addNews("Новая версия", "Что изменилось")
        vm.showNews()
        // The dialog's "Обновить": the start already fetched the (then empty) feed, so only a forced refresh goes out again.
        vm.refreshNews(true)
        await("the news") { vm.news.items.any { it.id == id } }
        assertEquals(1, vm.news.unread)
        vm.markNewsSeen()
        await("read marks") { vm.news.unread == 0 }
    }

    @Test
    fun sendsTheUsageReportOnlyAfterTheNotice() {
        // A fresh start offers the activity notice.
        assertTrue(vm.offerActivityNotice)
        vm.showForeground()
        shadowOf(Looper.getMainLooper()).idle()
        // 200 ms of real time for any report to reach the site; the list must still be empty
        // because the notice has not been shown.
        Thread.sleep(200)
        assertTrue(server.usageReports.isEmpty())
        vm.activityNoticeShown()
        // Exactly one report arrives once the notice counts as shown.
        await("the usage report") { server.usageReports.size == 1 }
    }

    @Test
    fun configuresABackupToAFolder() {
        createFolder()
        val copies = LocalDocumentsProvider.folder(app, "Копии")
        var done = false
        // A folder destination kept for 7 days; the callback tells when the settings were stored.
        vm.configureBackup(BackupConfig(provider = "folder", destination = copies.toString(), days = 7)) { done = true }
        await("the backup settings") { done && !vm.busy }
        val saved = requireNotNull(BackupPreferences(app).read())
        assertEquals(folder.toString(), saved.source)
        // The stored fingerprint is 64 lowercase hex digits.
        assertTrue(saved.fingerprint.matches(Regex("[0-9a-f]{64}")))
        assertTrue(saved.key.isNotEmpty())
        // Configuring leaves exactly one unique backup work in WorkManager.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(BackupSchedule.WORK).get().size)
    }

    @Test
    fun recoversAnInterruptedRecording() {
        createFolder()
        val meeting = newMeeting(newClient("Галина"), "Встреча")
        // The same pending-audio folder under noBackupFilesDir that RecordingService writes to; a
        // JSON marker names the audio file and its meeting.
        val root = File(app.noBackupFilesDir, "pending-audio").apply { mkdirs() }
        val audio = File(root, "rec.m4a").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val marker = File(root, "rec.json").apply {
            writeText(JSONObject().put("file", audio.name).put("meetingId", meeting.id).toString())
        }
        // Registers a 4200 ms duration for the audio path, which the recovery reads as the
        // recording's length.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(audio.absolutePath), MediaMetadataRetriever.METADATA_KEY_DURATION, "4200")
        vm.refreshPending()
        // refreshPending finds the item through its marker.
        assertEquals(1, vm.pending.size)
        vm.recover(vm.pending.single())
        idle()
        assertNull(vm.error)
        val reflection = runBlocking { (app as MemoApplication).repository.loadMeeting(meeting.id) }.reflections.single()
        assertEquals(4200L, reflection.durationMs)
        // Once attached, both the audio file and its marker are removed.
        assertFalse(audio.exists() || marker.exists())
        assertTrue(vm.pending.isEmpty())
    }

    @Test
    fun exportsAMeetingAsMarkdown() {
        createFolder()
        val meeting = newMeeting(newClient("Дарья"), "Текст встречи")
        val target = File(app.cacheDir, "meeting.md")
        // Exports through a file Uri into the cache directory, then the file must hold the meeting
        // text.
        vm.exportText(Uri.fromFile(target), meeting)
        idle()
        assertNull(vm.error)
        assertTrue(target.readText().contains("Текст встречи"))
    }

    @Test
    fun aProviderIsChosenPerKind() {
        createFolder()
        vm.siteLogin("anna@example.org", "secret")
        await("the login") { vm.siteEmail != null && !vm.busy }
        // "ocr" sets photoProvider and "stt" speechProvider; the cleaner is not touched and still
        // reads "yandex".
        vm.setProcessingProvider("ocr", "openai")
        vm.setProcessingProvider("stt", "openai")
        assertEquals("openai", vm.journalSettings.photoProvider)
        assertEquals("openai", vm.journalSettings.speechProvider)
        assertEquals("yandex", vm.journalSettings.cleanerProvider)
    }
}
