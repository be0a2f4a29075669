/*
 * Covers the two ways audio reaches a meeting: RecordingService, driven by startCommand with
 * action intents and observed through its shared state, and AudioMedia.prepare for imported files.
 * openMeeting opens a new demo archive and saves one client and one meeting, so each test starts
 * from a meeting to attach to. importableWav makes a content Uri whose reads also teach the shadow
 * media classes about the file being copied, and idle polls the main looper until a condition on
 * the service state holds.
 */
package ru.calnerio.local.audio

import android.content.Context
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import ru.calnerio.local.MemoApplication
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.storage.DemoArchiveStore

/**
 * A 4.2 s WAV file offered by a content provider; the media stand-ins learn the copy's track and
 * duration as AudioMedia copies it.
 */
internal fun importableWav(app: Context): Uri {
    // A RIFF/WAVE header followed by 4096 zero bytes; ISO_8859_1 turns each character into exactly
    // one byte.
    val wav = "RIFF\u0024\u0010\u0000\u0000WAVEfmt ".toByteArray(Charsets.ISO_8859_1) + ByteArray(4096)
    val uri = Uri.parse("content://audio.test/voice.wav")
    // On every read, each "audio-import-" file then in the cache directory gets a 4200 ms duration
    // and a 16 kHz mono audio/raw track, so the copy AudioMedia is writing is known to the media
    // shadows by the time it examines it.
    shadowOf(app.contentResolver).registerInputStream(uri, object : FilterInputStream(ByteArrayInputStream(wav)) {
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            app.cacheDir.listFiles { file -> file.name.startsWith("audio-import-") }.orEmpty().forEach {
                ShadowMediaMetadataRetriever.addMetadata(it.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4200")
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(it.path), MediaFormat.createAudioFormat("audio/raw", 16000, 1), ByteArray(16))
            }
            // The bytes themselves pass through unchanged.
            return super.read(b, off, len)
        }
    })
    return uri
}

@RunWith(RobolectricTestRunner::class)
@Config(application = MemoApplication::class)
class AudioTest {
    private val app = ApplicationProvider.getApplicationContext<MemoApplication>()
    /**
     * A getter, so every use reads the application's current repository.
     */
    private val repository get() = app.repository

    private fun openMeeting(): Meeting = runBlocking {
        repository.open(DemoArchiveStore(app), "пароль папки 1".toCharArray(), create = true)
        val client = Client(number = 1, name = "Анна")
        repository.saveClient(client)
        Meeting(clientId = client.id, number = 1, markdown = "Первая встреча").also { repository.saveMeeting(it) }
    }

    private fun command(controller: ServiceController<RecordingService>, action: String, meetingId: String? = null) {
        // flags 0 and start id 1; meetingId is only meaningful for START and stays null for PAUSE
        // and STOP.
        controller.withIntent(Intent(app, RecordingService::class.java).setAction(action).putExtra("meetingId", meetingId))
            .startCommand(0, 1)
    }

    private fun idle(until: () -> Boolean) {
        // At most 500 rounds with 10 ms of sleep each, about 5 s, before failing with the service
        // state in the message.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(10)
        }
        error("Timed out: ${RecordingService.state.value}")
    }

    @Test
    fun recordingStartedPausedAndStoppedIsAttachedToTheMeeting() {
        val meeting = openMeeting()
        val controller = Robolectric.buildService(RecordingService::class.java).create()
        command(controller, RecordingService.START, meeting.id)
        val started = RecordingService.state.value
        assertTrue(started.active)
        // START puts the service in the foreground with a notification.
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        // Robolectric's MediaRecorder writes nothing: the microphone's bytes are put in its file here.
        File(app.noBackupFilesDir, "pending-audio/${started.sessionId}.m4a").writeBytes(ByteArray(4096) { it.toByte() })
        // Three seconds of main-clock time pass while recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        command(controller, RecordingService.PAUSE)
        assertTrue(RecordingService.state.value.paused)
        val paused = RecordingService.state.value.durationMs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The same PAUSE action resumes a paused recording.
        command(controller, RecordingService.PAUSE)
        assertFalse(RecordingService.state.value.paused)
        command(controller, RecordingService.STOP)
        idle { RecordingService.state.value.savedReflectionId != null }
        val done = RecordingService.state.value
        assertTrue(done.completedFor(meeting.id, started.sessionId))
        val reflection = runBlocking { repository.loadMeeting(meeting.id) }.reflections.single()
        assertEquals(done.savedReflectionId, reflection.id)
        // The five paused seconds must not count: if durationMs read 3000 at the pause, the saved
        // duration lies between 3000 and 3999.
        assertTrue(reflection.durationMs in paused until paused + 1_000)
        // A finished recording leaves nothing pending and the service stops itself.
        assertTrue(RecordingService.pending(app).isEmpty())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun recordingCutOffLeavesAPendingItemThatRecoverAttaches() {
        val meeting = openMeeting()
        val controller = Robolectric.buildService(RecordingService::class.java).create()
        command(controller, RecordingService.START, meeting.id)
        File(app.noBackupFilesDir, "pending-audio/${RecordingService.state.value.sessionId}.m4a").writeBytes(ByteArray(2048))
        // Destroying the service without STOP cuts the recording off, leaving its file to be found
        // as pending.
        controller.destroy()
        val item = RecordingService.pending(app).single()
        assertEquals(meeting.id, item.meetingId)
        // What MemoViewModel.recover does with it.
        ShadowMediaMetadataRetriever.addMetadata(item.file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000")
        runBlocking {
            // recoveredDuration reads the 61000 ms registered above, which becomes the attached
            // recording's duration.
            repository.attachRecording(item.meetingId, item.file, RecordingService.recoveredDuration(item.file), item.autoTranscribe, item.clean)
        }
        assertEquals(61_000L, runBlocking { repository.loadMeeting(meeting.id) }.reflections.single().durationMs)
    }

    @Test
    fun startForAMissingMeetingGoesForegroundThenStops() {
        openMeeting()
        val controller = Robolectric.buildService(RecordingService::class.java).create()
        command(controller, RecordingService.START, "no-such-meeting")
        assertEquals("Откройте встречу перед записью", RecordingService.state.value.error)
        // Even for a missing meeting the service goes foreground, under id 10, before stopping
        // both the foreground and itself.
        assertEquals(10, shadowOf(controller.get()).lastForegroundNotificationId)
        assertTrue(shadowOf(controller.get()).isForegroundStopped && shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun importedAudioIsAttachedWithItsDuration() {
        val meeting = openMeeting()
        val uri = importableWav(app)
        // prepare copies the content into an audio-import file, which the reads above have already
        // described.
        val prepared = runBlocking { AudioMedia.prepare(app, uri) }
        assertEquals("audio/wav", prepared.mime)
        runBlocking { repository.attachRecording(meeting.id, prepared.file, prepared.durationMs, mimeType = prepared.mime) }
        val reflection = runBlocking { repository.loadMeeting(meeting.id) }.reflections.single()
        assertEquals(4_200L, reflection.durationMs)
        assertEquals("audio/wav", reflection.mimeType)
        // 4200 ms is shown as 0:04.
        assertEquals("0:04", formatDuration(reflection.durationMs))
    }

    @Test
    fun importRefusesWhatIsNotAudio() {
        // A RIFF start cut short at 6 bytes and 18 bytes of text; both must be refused with the
        // same message.
        for (bytes in listOf("RIFF\u0000\u0000".toByteArray(), "%PDF-1.4 not audio".toByteArray())) {
            // The Uri ends in the input's size, so each input gets its own registration.
            val uri = Uri.parse("content://audio.test/${bytes.size}")
            shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
            val error = runCatching { runBlocking { AudioMedia.prepare(app, uri) } }.exceptionOrNull()
            assertEquals("Выберите аудио MP3, M4A, WAV, OGG, FLAC или WebM", error?.message)
        }
    }
}
