/*
 * Runs VaultRepository under Robolectric against a working folder served by
 * LocalDocumentsProvider. It covers creating and reopening a password-protected folder, saving,
 * editing and deleting clients and meetings, photo and audio attachments, transcription and
 * observation updates, editor drafts, demo seeding, rebuilding the catalogue, and the limits that
 * apply without a subscription. Repositories are always built through repository(), which wires
 * the subscription check and WorkingFolderAccess, and are opened on a new FolderArchiveStore over
 * the current folder Uri. reopened() closes the old repository before opening a new one, so
 * anything asserted afterwards was read back from the folder rather than held in memory. The tests
 * also look at the raw files through LocalDocumentsProvider.storage to check encryption, cleanup
 * and index files.
 */
package ru.calnerio.local.storage

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.Observation
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.stubs.LocalDocumentsProvider

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VaultRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Thirteen characters, above the 8-character minimum that creation enforces. Callers pass
     * copyOf() so every open or delete gets its own array and this one stays reusable for the
     * whole test.
     */
    private val password = "correct horse".toCharArray()
    /**
     * Reassigned inside a test to switch folders; store() reads it each time it is called, so
     * later stores follow the change.
     */
    private lateinit var folder: Uri

    @Before
    fun setUp() {
        // The provider is registered before each test so that folder() can return document Uris
        // backed by it.
        Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(LocalDocumentsProvider.info())
        folder = LocalDocumentsProvider.folder(app, "CalneRio")
    }

    private fun store() = FolderArchiveStore(app, folder)

    /** A repository wired as MemoViewModel wires the application's one. */
    private fun repository(subscribed: Boolean = false) = VaultRepository(app).apply {
        // The lambda reads the constructor flag; freeLimitRefusesSixteenthClientWithoutPass later
        // swaps in other lambdas on the same repository to toggle the subscription mid-test.
        hasSubscription = { subscribed }
        // The folder-access check gets the same flag, so a subscribed repository is also allowed
        // more than one working folder.
        workingFolderAccess = WorkingFolderAccess(app, { subscribed })
    }

    private fun created(): VaultRepository = repository().also {
        runBlocking { it.open(store(), password.copyOf(), create = true) }
    }

    /**
     * Closing first matters: the new repository must load everything from the folder and the
     * device catalogue, not from the old instance's state.
     */
    private fun reopened(old: VaultRepository, key: CharArray = password.copyOf()): VaultRepository {
        runBlocking { old.close() }
        return repository().also { runBlocking { it.open(store(), key, create = false) } }
    }

    /**
     * Returns the thrown exception so that tests can assert on its message; runBlocking rethrows
     * whatever the suspend block throws.
     */
    private fun expectFailure(block: suspend () -> Unit): Exception {
        try {
            runBlocking { block() }
        } catch (error: Exception) {
            return error
        }
        fail("expected a failure")
        // Never reached, because fail throws, but the compiler needs a throw here to accept the
        // Exception return type.
        throw AssertionError()
    }

    /**
     * Lists the files directly in the provider's backing directory; orEmpty turns a missing
     * directory into an empty list.
     */
    private fun onDisk(name: String = "CalneRio") = LocalDocumentsProvider.storage(app).resolve(name).listFiles().orEmpty().toList()

    /**
     * Calls requireClientCreation before saving, as the app does, so the free-tier client limit is
     * enforced here. The client is found by number among non-deleted ones because saving may
     * assign fields such as the id.
     */
    private suspend fun VaultRepository.newClient(number: Int, name: String = "Клиент $number"): Client {
        requireClientCreation()
        saveClient(Client(number = number, name = name, description = "Описание $number"))
        return state.value.snapshot.clients.single { it.number == number && !it.deleted }
    }

    /**
     * Always uses meeting number 1 and reloads the meeting after saving, so the returned copy is
     * whatever the repository stored.
     */
    private suspend fun VaultRepository.newMeeting(client: Client, text: String): Meeting {
        requireEntryCreation()
        val meeting = Meeting(clientId = client.id, number = 1, date = "2024-05-06", markdown = text)
        saveMeeting(meeting)
        return loadMeeting(meeting.id)
    }

    @Test
    fun createAndReopenWithPassword() = runBlocking {
        val repository = created()
        val client = repository.newClient(7, "Анна Секретная")
        repository.newMeeting(client, "Текст встречи про тревогу")
        assertTrue(repository.state.value.opened)

        // Nothing on the phone's storage reads as plain text.
        val files = onDisk()
        assertTrue(files.any { it.name == "calnerio.vault" })
        files.filter { it.name.endsWith(".enc") }.forEach {
            val text = it.readText()
            assertFalse(text.contains("Секретная") || text.contains("тревогу") || text.contains("Описание"))
        }

        repository.close()
        val wrong = repository()
        // A wrong password must leave this repository closed, so a failed open cannot expose any
        // state.
        val error = expectFailure { wrong.open(store(), "wrong password".toCharArray(), create = false) }
        assertEquals("Неверный пароль или повреждён файл ключа", error.message)
        assertFalse(wrong.state.value.opened)

        val again = repository().apply { open(store(), password.copyOf(), create = false) }
        assertEquals("Анна Секретная", again.loadClient(client.id).name)
        assertEquals("Текст встречи про тревогу", again.loadMeeting(again.state.value.snapshot.meetings.single().id).markdown)
        // Fresh WorkingFolderAccess instances read back the remembered primary folder, which shows
        // that the vault fingerprint and folder Uri were persisted when the folder was opened.
        assertEquals(again.vaultFingerprint(), WorkingFolderAccess(app, { false }).primaryIdentity)
        assertEquals(folder.toString(), WorkingFolderAccess(app, { false }).primaryLocation)
    }

    @Test
    fun creatingRefusesShortPasswordAndForeignFiles() {
        // "short" has five characters, so creation is refused before anything is written to the
        // folder.
        val short = expectFailure { repository().open(store(), "short".toCharArray(), create = true) }
        assertEquals("Пароль должен содержать не менее 8 символов", short.message)
        // A stray .enc file without a vault key file makes the folder count as foreign, so
        // creating there is refused.
        LocalDocumentsProvider.storage(app).resolve("CalneRio/old.enc").writeText("x")
        val foreign = expectFailure { repository().open(store(), password.copyOf(), create = true) }
        assertEquals("В папке есть файлы без ключа шифрования. Выберите другую папку", foreign.message)
        // Opening without create needs an existing vault key file, and the folder still has only
        // the stray file.
        val missing = expectFailure { repository().open(store(), password.copyOf(), create = false) }
        assertEquals("В папке не найдены записи CalneRio", missing.message)
    }

    @Test
    fun clientsAndMeetingsSavedEditedAndDeletedWithPassword() = runBlocking {
        val repository = created()
        val client = repository.newClient(1)
        val meeting = repository.newMeeting(client, "Первый текст")
        // Renumbering client 1 to 2 checks that edits, including a number change, survive a
        // reopen.
        repository.saveClient(repository.loadClient(client.id).copy(name = "Новое имя", number = 2))
        repository.saveMeeting(repository.loadMeeting(meeting.id).copy(markdown = "Исправленный текст"))

        val second = repository.newClient(3)
        // A new client that reuses number 3 is rejected, because number 3 already belongs to the
        // client created just above.
        assertEquals("Код клиента уже занят", expectFailure { repository.saveClient(Client(number = 3, name = "Дубль")) }.message)

        val again = reopened(repository)
        assertEquals("Новое имя", again.loadClient(client.id).name)
        assertEquals(2, again.loadClient(client.id).number)
        assertEquals("Исправленный текст", again.loadMeeting(meeting.id).markdown)
        // One stored file per record: older revisions are removed once the new one is verified.
        assertEquals(1, onDisk().count { it.name.contains(meeting.id.take(8)) })

        // A wrong folder password refuses the deletion, and the meeting is left undeleted.
        assertEquals("Неверный пароль рабочей папки", expectFailure { again.deleteMeeting(meeting.id, "wrong!!!".toCharArray()) }.message)
        assertFalse(again.loadMeeting(meeting.id).deleted)
        again.deleteMeeting(meeting.id, password.copyOf())
        again.deleteClient(second.id, password.copyOf())

        val last = reopened(again)
        assertTrue(last.loadMeeting(meeting.id).deleted)
        // A deleted meeting stays as a record flagged deleted, with its text emptied.
        // activeClients then leaves out the deleted client.
        assertEquals("", last.loadMeeting(meeting.id).markdown)
        assertTrue(last.loadClient(second.id).deleted)
        assertEquals(listOf("Новое имя"), last.state.value.snapshot.activeClients().map { it.name })
    }

    @Test
    fun photosAndAudioAttachedReadAndDeleted() = runBlocking {
        val repository = created()
        val meeting = repository.newMeeting(repository.newClient(1), "Встреча")

        val image = File(app.cacheDir, "photo.png")
        // A 40×30 PNG is enough to produce both a full photo and a thumbnail.
        image.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        repository.attachPhoto(meeting.id, Uri.fromFile(image))
        val photo = repository.loadMeeting(meeting.id).photos.single()
        assertTrue(repository.photoBytes(photo, thumbnail = false).isNotEmpty())
        assertTrue(repository.photoForProcessing(photo).length() > 0)

        // 200_000 bytes is more than one 64 KiB segment, so the encrypted audio copy spans several
        // segments. The byte pattern lets playback be compared byte for byte.
        val recording = File(app.cacheDir, "voice.m4a").apply { writeBytes(ByteArray(200_000) { (it % 251).toByte() }) }
        val reflection = repository.attachRecording(meeting.id, recording, 4_000L)
        assertEquals(1, repository.loadMeeting(meeting.id).audioReflections.size)
        assertTrue(repository.audioForPlayback(reflection).readBytes().contentEquals(recording.readBytes()))

        val again = reopened(repository)
        val stored = again.loadMeeting(meeting.id)
        assertTrue(again.audioForPlayback(stored.reflections.single()).readBytes().contentEquals(recording.readBytes()))
        again.deletePhoto(meeting.id, photo.id, password.copyOf())
        again.deleteReflection(meeting.id, reflection.id, password.copyOf())
        assertTrue(again.loadMeeting(meeting.id).photos.isEmpty())
        assertTrue(again.loadMeeting(meeting.id).reflections.isEmpty())
        // Deleting the photo and the reflection must also remove their encrypted files: full
        // photo, thumbnail and audio.
        assertTrue(onDisk().none { it.name.endsWith(".photo.enc") || it.name.endsWith(".thumb.enc") || it.name.endsWith(".m4a.enc") })
    }

    @Test
    fun completedTranscriptionDeletesAudioUnlessKept() = runBlocking {
        val repository = created()
        val meeting = repository.newMeeting(repository.newClient(1), "Встреча")
        val recording = File(app.cacheDir, "voice.m4a").apply { writeBytes(ByteArray(1000) { 1 }) }
        // The same source file is attached twice; only keepAudio differs, so the two results show
        // what keepAudio changes.
        val dropped = repository.attachRecording(meeting.id, recording, 1_000L, autoTranscribe = true, keepAudio = false)
        val kept = repository.attachRecording(meeting.id, recording, 1_000L, autoTranscribe = true, keepAudio = true)

        repository.completeTranscription(meeting.id, dropped.id, "Расшифровка один")
        repository.completeTranscription(meeting.id, kept.id, "Расшифровка два")

        val after = repository.loadMeeting(meeting.id)
        val first = after.reflections.single { it.id == dropped.id }
        val second = after.reflections.single { it.id == kept.id }
        assertTrue(first.audioDeleted)
        assertFalse(first.keepAfterTranscription)
        // Once its audio is deleted, a reflection cannot be played back, and the error names the
        // reason.
        assertEquals("Аудио удалено после успешной расшифровки", expectFailure { repository.audioForPlayback(first) }.message)
        assertFalse(second.audioDeleted)
        assertTrue(repository.audioForPlayback(second).exists())
        assertEquals(TranscriptionStatus.COMPLETE, second.transcriptionStatus)
        // Both transcripts are added to the meeting text, whichever audio was kept.
        assertTrue(after.markdown.contains("Расшифровка один") && after.markdown.contains("Расшифровка два"))
        // Only the kept recording's encrypted audio file remains.
        assertEquals(1, onDisk().count { it.name.endsWith(".m4a.enc") })
    }

    @Test
    fun observationKeptAndUpdated() = runBlocking {
        val repository = created()
        val client = repository.newClient(1)
        val observation = Observation(
            question = "Что повторяется?", materials = "Материалы", sources = emptyList(), version = "reflection-1",
            maxMinor = 100, estimateCredits = "1", maxCredits = "2", model = "model",
        )
        // An observation entry is a meeting with no number whose text is filled in later by
        // updateObservation.
        val entry = Meeting(clientId = client.id, date = "2024-05-07", observation = observation)
        repository.saveMeeting(entry)

        // The updates run in order: processing, then complete with the answer text, then a late
        // answer after completion, then a comment-only change. The assertions below show that the
        // late call changes neither the text nor the error, while the comment still applies.
        repository.updateObservation(entry.id) { it.copy(status = TranscriptionStatus.PROCESSING) }
        repository.updateObservation(entry.id, "Ответ ИИ") { it.copy(status = TranscriptionStatus.COMPLETE) }
        // Once complete, a late answer no longer replaces the text.
        repository.updateObservation(entry.id, "Поздний ответ") { it.copy(error = "late") }
        repository.updateObservation(entry.id) { it.copy(comment = "Мой комментарий") }

        val again = reopened(repository)
        val stored = again.loadMeeting(entry.id)
        assertEquals("Ответ ИИ", stored.markdown)
        assertEquals("Мой комментарий", stored.observation?.comment)
        assertEquals("", stored.observation?.error)
        assertEquals(TranscriptionStatus.COMPLETE, stored.observation?.status)
        // The question is also read from the snapshot after the reopen, so the catalogue keeps
        // observation data as well as the meeting record.
        assertEquals("Что повторяется?", again.state.value.snapshot.meetings.single().observation?.question)
    }

    @Test
    fun editorDraftsKeptAndDiscarded() = runBlocking {
        val repository = created()
        val meeting = repository.newMeeting(repository.newClient(1), "Сохранённый текст")
        val vault = repository.vaultFingerprint()
        val draft = EditorDraft(meeting.copy(markdown = "Черновик"), meeting.markdown)

        // A draft tagged with a different vault fingerprint is refused; with the right one it is
        // kept, and saving again for the same meeting replaces it.
        assertFalse(repository.saveEditorDraft(draft, "another vault"))
        assertTrue(repository.saveEditorDraft(draft, vault))
        assertTrue(repository.saveEditorDraft(draft.copy(meeting = draft.meeting.copy(markdown = "Черновик 2")), vault))

        val again = reopened(repository)
        assertEquals(listOf("Черновик 2"), again.editorDrafts().map { it.meeting.markdown })
        // The draft keeps the saved text it started from next to its edited copy, and both survive
        // a reopen.
        assertEquals("Сохранённый текст", again.editorDrafts().single().baseText)
        again.deleteEditorDraft(meeting.id, vault)
        assertTrue(again.editorDrafts().isEmpty())
    }

    @Test
    fun demoFolderSeeded() = runBlocking {
        val repository = repository()
        // The demo store is opened with demo set; seedDemo fills it with two example clients and
        // three meetings.
        repository.open(DemoArchiveStore(app), "demo-password".toCharArray(), create = true, demo = true)
        repository.seedDemo()
        val snapshot = repository.state.value.snapshot
        assertTrue(repository.state.value.demo)
        assertEquals(listOf("Анна · пример", "Михаил · пример"), snapshot.activeClients().map { it.name })
        assertEquals(3, snapshot.meetings.size)
        // A second seedDemo call must not add meetings again.
        repository.seedDemo()
        assertEquals(3, repository.state.value.snapshot.meetings.size)
        assertTrue(repository.editorDrafts().isEmpty())
        // The demo folder is not remembered as the working folder.
        assertNull(WorkingFolderAccess(app, { false }).primaryIdentity)
    }

    @Test
    fun catalogueRebuiltFromFolder() = runBlocking {
        val repository = created()
        val client = repository.newClient(1)
        val meeting = repository.newMeeting(client, "Текст")
        // The index and the device's cache of it are lost or stale: the folder's records remain.
        onDisk().filter { it.name.startsWith("calnerio-index-") }.forEach { it.delete() }
        repository.rebuildCatalogue()
        assertEquals(listOf(client.id), repository.state.value.snapshot.clients.map { it.id })
        assertEquals("Текст", repository.loadMeeting(meeting.id).markdown)
        // The rebuild writes exactly one new index file.
        assertEquals(1, onDisk().count { it.name.startsWith("calnerio-index-") })

        // A record file that does not decrypt is kept and reported, the rest still opens.
        onDisk().filter { it.name.startsWith("calnerio-index-") }.forEach { it.delete() }
        // Changing the last byte of the client record breaks its authentication. With the index
        // removed, the reopen must read that record and fail on it, and the failure must become a
        // warning rather than a failed open.
        File(onDisk().single { it.name.endsWith(".client.enc") }.path).apply { writeBytes(readBytes().also { it[it.size - 1] = (it.last() + 1).toByte() }) }
        val again = reopened(repository)
        assertTrue(again.state.value.snapshot.clients.isEmpty())
        assertTrue(again.state.value.warnings.any { it.startsWith("Не удалось прочитать") })
    }

    @Test
    fun reopeningUsesDeviceCatalogueUntilFolderChanges() = runBlocking {
        val repository = created()
        repository.newClient(1)
        val again = reopened(repository)
        assertEquals(1, again.state.value.snapshot.clients.size)
        // The clean device cache made the reopen skip listing the folder.
        assertEquals(0, again.directoryQueries)
    }

    @Test
    fun freeLimitRefusesSixteenthClientWithoutPass() = runBlocking {
        val repository = created()
        (1..15).forEach { repository.newClient(it) }
        val error = expectFailure { repository.newClient(16) }
        assertEquals("Бесплатно можно вести до 15 клиентов включительно. Для добавления следующего клиента нужен действующий абонемент.", error.message)
        assertEquals(15, repository.state.value.snapshot.clients.size)
        // Editing an existing client stays allowed.
        repository.saveClient(repository.loadClient(repository.state.value.snapshot.clients.first().id).copy(name = "Правка"))

        // With a subscription, the sixteenth client and a meeting for it can be created. Once the
        // subscription ends, any new entry is refused because the folder now holds more than 15
        // clients.
        repository.hasSubscription = { true }
        repository.newClient(16)
        repository.newMeeting(repository.state.value.snapshot.clients.last(), "С абонементом")
        repository.hasSubscription = { false }
        assertEquals(
            "В рабочей папке больше 15 клиентов. Для создания новых записей нужен действующий абонемент. Просмотр, редактирование, экспорт и резервные копии доступны.",
            expectFailure { repository.requireEntryCreation() }.message,
        )
    }

    @Test
    fun secondFolderRefusedWithoutPass() = runBlocking {
        val first = created()
        first.close()
        // store() now points at a second folder, which is refused because the first folder is
        // already the remembered primary one.
        folder = LocalDocumentsProvider.folder(app, "Other")
        val error = expectFailure { repository().open(store(), password.copyOf(), create = true) }
        assertTrue(error.message!!.startsWith("Без абонемента доступна одна основная рабочая папка"))
        // With a subscription the second folder is created, as the new vault key file there shows.
        repository(subscribed = true).open(store(), password.copyOf(), create = true)
        assertNotNull(onDisk("Other").singleOrNull { it.name == "calnerio.vault" })
    }
}
