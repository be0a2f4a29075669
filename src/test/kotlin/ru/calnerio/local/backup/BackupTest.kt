/*
 * Checks scheduled backups to a folder and to WebDAV, from configuration to restore. configure
 * opens a working folder through the documents provider, saves a client and a meeting and builds
 * the BackupConfig from the repository's key and fingerprint, then stores and schedules it.
 * runScheduled takes the single enqueued work spec from WorkManager's database and calls
 * BackupWorker.doWork directly with its stored input; restoreAndOpen restores a chosen copy into a
 * new folder and reopens it in a separate repository. One WebDAV server serves the whole class.
 */
package ru.calnerio.local.backup

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calnerio.local.MemoApplication
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.storage.FolderArchiveStore
import ru.calnerio.local.storage.VaultRepository
import ru.calnerio.local.storage.WorkingFolderAccess
import ru.calnerio.local.storage.folderDisplayPath
import ru.calnerio.stubs.LocalDocumentsProvider

@RunWith(RobolectricTestRunner::class)
@Config(application = MemoApplication::class)
class BackupTest {
    private val app = ApplicationProvider.getApplicationContext<MemoApplication>()
    private val password = "пароль папки 1"
    private lateinit var source: Uri

    @Before
    fun setUp() {
        Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(LocalDocumentsProvider.info())
        // A name with a space and parentheses, so the copy folder name built from it is exercised
        // too.
        source = LocalDocumentsProvider.folder(app, "Рабочая папка (2)")
        val executor = SynchronousExecutor()
        // WorkManager is replaced before configure schedules anything, so the work lands in a
        // database the test can read.
        WorkManagerImpl.setDelegate(TestWorkManagerImpl(app, Configuration.Builder().setExecutor(executor).build(), WorkManagerTaskExecutor(executor)))
    }

    /** A working folder with a client and a meeting, and its backup set up as MemoViewModel.configureBackup does. */
    private fun configure(provider: String, destination: String, login: String = "", secret: String = ""): BackupConfig = runBlocking {
        val repository = app.repository
        repository.workingFolderAccess = WorkingFolderAccess(app, { false })
        // create = true sets up a new archive in the empty source folder.
        repository.open(FolderArchiveStore(app, source), password.toCharArray(), create = true)
        val client = Client(number = 1, name = "Анна")
        repository.saveClient(client)
        repository.saveMeeting(Meeting(clientId = client.id, number = 1, markdown = "Текст первой встречи"))
        // Each byte of the decoded fingerprint becomes two lowercase hex digits, so 0x0a gives
        // "0a".
        val fingerprint = Base64.getDecoder().decode(repository.vaultFingerprint()).joinToString("") { "%02x".format(it) }
        val name = workingFolderName(folderDisplayPath(source))
        // Kept daily and on any network; validate returns the config, which is then stored and
        // scheduled as it is.
        BackupConfig(
            provider, destination, login, secret, days = 1, wifiOnly = false, source = source.toString(),
            key = Base64.getEncoder().encodeToString(repository.backupKey()), fingerprint = fingerprint,
            sourceName = name, copyFolder = copyFolderName(name, fingerprint, source.toString()),
        ).validate().also {
            BackupPreferences(app).save(it)
            BackupSchedule.configure(app, it)
        }
    }

    /** Runs the scheduled BackupWorker once, with the input WorkManager stored for it. */
    private fun runScheduled(): ListenableWorker.Result {
        // Exactly one unique backup work must exist, still enqueued and not yet run.
        val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(BackupSchedule.WORK).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        // The work spec holds the worker's class name and the input data that was stored with it.
        val spec = requireNotNull(WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(info.id.toString()))
        // An already completed future, answered to any progress or foreground update the worker
        // asks for.
        fun done() = SettableFuture.create<Void>().apply { set(null) }
        val executor = SynchronousExecutor()
        val factory = WorkManagerImpl.getInstance(app).configuration.workerFactory
        // Run attempt count and generation are both 0, as for a first run.
        val parameters = WorkerParameters(
            info.id, spec.input, info.tags, WorkerParameters.RuntimeExtras(), 0, 0, executor, Dispatchers.Default,
            WorkManagerTaskExecutor(executor), factory, { _, _, _ -> done() }, { _, _, _ -> done() },
        )
        // The factory builds the worker by class name, falling back to the default, and doWork
        // runs here rather than through WorkManager.
        val worker = factory.createWorkerWithDefaultFallback(app, spec.workerClassName, parameters)
        return runBlocking { (worker as BackupWorker).doWork() }
    }

    /**
     * Each source folder has its own status entry, keyed "status:" plus its Uri.
     */
    private fun status(config: BackupConfig) = BackupPreferences(app).prefs.getString("status:${config.source}", null)

    /** Restores [choice] into an empty folder and opens it with the folder password. */
    private fun restoreAndOpen(config: BackupConfig, choice: String) {
        val target = FolderArchiveStore(app, LocalDocumentsProvider.folder(app, "Восстановлено"))
        // A no-op retryPause, so a retry does not wait.
        val engine = BackupEngine(app, retryPause = {})
        // A wrong password must be refused with this message.
        val wrong = runCatching { runBlocking { engine.restore(config, choice, "не тот".toCharArray(), target, {}) } }
        assertEquals("Неверный пароль рабочей папки или повреждённая копия", wrong.exceptionOrNull()?.message)
        var admitted: ByteArray? = null
        // admitHeader hands over the restored archive's header bytes.
        runBlocking { engine.restore(config, choice, password.toCharArray(), target, {}, admitHeader = { admitted = it }) }
        // A separate repository, so the application's own stays open on the source folder for the
        // comparison below.
        val restored = VaultRepository(app).apply { workingFolderAccess = WorkingFolderAccess(app, { false }, "restored") }
        runBlocking { restored.open(FolderArchiveStore(app, LocalDocumentsProvider.folder(app, "Восстановлено")), password.toCharArray(), create = false) }
        // The restored header must carry the same identity as the source vault.
        assertEquals(runBlocking { app.repository.vaultFingerprint() }, WorkingFolderAccess.identity(requireNotNull(admitted)))
        val snapshot = restored.state.value.snapshot
        assertEquals("Анна", snapshot.clients.single().name)
        assertEquals("Текст первой встречи", runBlocking { restored.loadMeeting(snapshot.meetings.single().id) }.markdown)
    }

    @Test
    fun folderBackupRunsListsAndRestores() {
        val config = configure("folder", LocalDocumentsProvider.folder(app, "Копии").toString())
        // What was stored reads back equal to the config.
        assertEquals(config, BackupPreferences(app).read())
        assertEquals(ListenableWorker.Result.success(), runScheduled())
        assertEquals("Копия сохранена; новые файлы проверены", status(config))
        val choices = runBlocking { BackupEngine(app).snapshots(config) }
        // A choice is "folder:" plus the copy folder, '|' and the copy's file name; the choice is
        // also the failure message.
        assertTrue(choices.single(), choices.single().startsWith("folder:${config.copyFolder}|mmcopy-"))
        assertTrue(backupLabel(choices.single()).startsWith("${config.copyFolder} · "))
        restoreAndOpen(config, choices.single())
        // Zero days turns the schedule off, cancelling the unique work.
        BackupSchedule.configure(app, config.copy(days = 0))
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosForUniqueWork(BackupSchedule.WORK).get().single().state)
    }

    @Test
    fun webDavBackupRunsListsAndRestores() {
        // The class's WebDAV server with its own account.
        val config = configure("webdav", server.url, WebDavServer.USER, WebDavServer.PASSWORD)
        assertEquals(ListenableWorker.Result.success(), runScheduled())
        // A second run finds the first copy in the folder whose name the server escapes its own way.
        assertEquals(ListenableWorker.Result.success(), runScheduled())
        val folder = File(server.root, "CalneRioWorkingCopy-v2/${config.copyFolder}")
        // After two runs the copy folder holds one mmcopy file.
        assertEquals(1, folder.list().orEmpty().count { it.startsWith("mmcopy-") })
        val choices = runBlocking { BackupEngine(app).snapshots(config) }
        assertEquals(listOf("folder:${config.copyFolder}|" + folder.list().orEmpty().single { it.startsWith("mmcopy-") }), choices)
        // Listing looks for legacy copies without creating their folder on the server.
        assertFalse(File(server.root, "CalneRioBackups-v1").exists())
        restoreAndOpen(config, choices.single())
    }

    @Test
    fun refusedCloudLoginFailsTheWorkWithoutRetry() {
        // A wrong app password.
        val config = configure("webdav", server.url, WebDavServer.USER, "wrong app password")
        assertEquals(ListenableWorker.Result.failure(), runScheduled())
        // The refusal is stored as the source's status, so it can be shown to the user.
        assertEquals("Не удалось сохранить копию: Облако отказало в доступе. Проверьте логин и пароль приложения.", status(config))
    }

    @Test
    fun copyFolderNamesAndChoicesRoundTrip() {
        // A fingerprint of 64 lowercase hex digits.
        val fingerprint = "ab".repeat(32)
        // The location prefix, the leading dot and the trailing slash are dropped, ':' becomes
        // '_', and "--" plus the fingerprint's first 16 digits is appended.
        val name = copyFolderName(workingFolderName("Внутренняя память / .Дневник: 2024 (2)/"), fingerprint)
        assertEquals("Дневник_ 2024 (2)--abababababababab", name)
        assertTrue(validCopyFolder(name))
        // A leading dot, '/' or '|' makes a copy folder name invalid.
        assertFalse(validCopyFolder(".скрытая") || validCopyFolder("a/b") || validCopyFolder("a|b"))
        // The file name comes first in BackupLocation, the copy folder second.
        assertEquals(BackupLocation("mmcopy-1.mmbackup", name), backupLocation("folder:$name|mmcopy-1.mmbackup"))
        // The label keeps the timestamp to the second, dropping the three millisecond digits and
        // everything after them.
        assertEquals("Копия 0.7.7 · 2024-01-02T030405", backupLabel("root:mmcopy-2024-01-02T030405123-x.mmbackup"))
        // Uppercase hex is refused.
        assertTrue(runCatching { copyFolderName("Папка", "AB".repeat(32)) }.isFailure)
    }

    companion object {
        /**
         * Started once for the class and closed after its last test.
         */
        private lateinit var server: WebDavServer

        @BeforeClass @JvmStatic
        fun startServer() { server = WebDavServer() }

        @AfterClass @JvmStatic
        fun stopServer() = server.close()
    }
}
