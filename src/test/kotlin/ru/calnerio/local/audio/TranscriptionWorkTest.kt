/*
 * Runs a transcription end to end against the test site with no worker thread: a demo archive is
 * opened, anna logs in through SiteIntegration and a recording is attached with autoTranscribe on.
 * TranscriptionWork.run is then called by hand three times, as WorkManager would run the queued
 * passes; the first hands the job to the site and leaves work tagged "calnerio-transcription"
 * queued. After the third pass the meeting's markdown holds the text, the recording is COMPLETE
 * and the shared state carries the done message.
 */
package ru.calnerio.local.audio

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calnerio.local.MemoApplication
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.network.SiteCredentials
import ru.calnerio.local.network.SiteIntegration
import ru.calnerio.local.storage.DemoArchiveStore
import ru.calnerio.stubs.SiteStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = MemoApplication::class)
class TranscriptionWorkTest {
    private val app = ApplicationProvider.getApplicationContext<MemoApplication>()
    private lateinit var server: SiteStandIn

    @Before
    fun setUp() {
        server = SiteStandIn().start()
        server.addAccount("admin@example.org", "admin-secret")
        server.addAccount("anna@example.org", "secret")
        val executor = SynchronousExecutor()
        // With this delegate, WorkManager.getInstance returns a manager whose enqueuing runs on
        // the calling thread.
        WorkManagerImpl.setDelegate(TestWorkManagerImpl(app, Configuration.Builder().setExecutor(executor).build(), WorkManagerTaskExecutor(executor)))
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun queuedAudioIsSentToTheSiteAndItsTextSavedInTheMeeting() = runBlocking {
        val repository = app.repository
        repository.open(DemoArchiveStore(app), "пароль папки 1".toCharArray(), create = true)
        // load() runs before login, on the same repository, credentials and transcription gateway
        // as the application.
        SiteIntegration(repository, SiteCredentials(app), app.transcriptionGateway).apply { load() }.login("anna@example.org", "secret")
        val client = Client(number = 1, name = "Анна")
        repository.saveClient(client)
        val meeting = Meeting(clientId = client.id, number = 1, markdown = "Встреча")
        repository.saveMeeting(meeting)
        // The file holds text with runs of spaces; the expected markdown differs from it by a
        // capital first letter, single spaces and a final full stop.
        val audio = File(app.cacheDir, "voice.m4a").apply { writeText("сегодня   говорили о планах") }
        // 90 500 ms, with transcription asked for as soon as it is attached.
        repository.attachRecording(meeting.id, audio, 90_500, autoTranscribe = true)
        // The vault's fingerprint goes with every pass so each one works on this vault.
        val fingerprint = repository.vaultFingerprint()
        // The site takes the job, then runs it: each pass ends by queuing the next one, as WorkManager runs them.
        assertTrue(TranscriptionWork.run(app, fingerprint, null) {})
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("calnerio-transcription").get().isNotEmpty())
        // Exactly two more passes must be enough to bring the text back into the meeting.
        repeat(2) { assertTrue(TranscriptionWork.run(app, fingerprint, null) {}) }
        val done = repository.loadMeeting(meeting.id)
        // The markdown is the failure message, showing what was written instead.
        assertTrue(done.markdown, done.markdown.contains("Сегодня говорили о планах."))
        assertEquals(TranscriptionStatus.COMPLETE, done.reflections.single().transcriptionStatus)
        assertEquals("Расшифровка добавлена в текст встречи", TranscriptionWork.state.value.message)
    }
}
