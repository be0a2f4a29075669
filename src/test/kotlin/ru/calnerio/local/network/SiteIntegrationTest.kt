/*
 * Tests SiteIntegration against a SiteStandIn server that holds two accounts and is rebuilt for
 * each test. folder() creates and opens a new VaultRepository, and site() joins it with
 * SiteCredentials(app) and loads the saved state. A second site() over the same repository
 * therefore shows only what was persisted. The tests cover login rules, balance refresh, queued
 * transcription jobs, sync with conflicts, and a logout during sync.
 */
package ru.calnerio.local.network

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.TranscriptionStatus
import ru.calnerio.local.storage.DemoArchiveStore
import ru.calnerio.local.storage.VaultRepository
import ru.calnerio.stubs.SiteStandIn

/** The site account, text sync and processing jobs of SiteIntegration, against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SiteIntegrationTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: SiteStandIn
    private lateinit var anna: SiteStandIn.Account

    @Before
    fun setUp() {
        server = SiteStandIn().start()
        server.addAccount("admin@example.org", "admin-secret")
        // Kept so tests can change this account on the server, such as its credits, and read back
        // the records it holds there.
        anna = server.addAccount("anna@example.org", "secret")
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Opens the folder with create = true and a fixed passphrase; open suspends, so runBlocking
     * waits until the folder is ready before it is returned.
     */
    private fun folder(demo: Boolean = false) = VaultRepository(app).also {
        runBlocking { it.open(DemoArchiveStore(app), "correct horse".toCharArray(), create = true, demo = demo) }
    }

    /** As TranscriptionWork and MemoViewModel join it: the folder's repository and the app's credentials. */
    private fun site(repository: VaultRepository, api: SiteGateway = SiteApi()) =
        SiteIntegration(repository, SiteCredentials(app), api).also { runBlocking { it.load() } }

    /**
     * Returns the caught exception when it is a T, so callers can check fields such as status; any
     * other throwable is rethrown. It is inline with reified T so that the is T check works.
     */
    private inline fun <reified T : Throwable> refused(block: () -> Unit): T {
        try {
            block()
        } catch (error: Throwable) {
            if (error is T) return error
            throw error
        }
        fail("expected ${T::class.simpleName}")
        // Only satisfies the return type, since fail always throws an AssertionError first.
        throw AssertionError()
    }

    @Test
    fun loginKeepsTheFolderAccountUntilLogout() = runBlocking {
        val repository = folder()
        val site = site(repository)
        site.login("anna@example.org", "secret")
        // The logged-in account carries the server's id for this user.
        assertEquals(anna.id, site.account?.id)
        // A second integration over the same folder, as TranscriptionWork builds one, finds it.
        assertEquals("anna@example.org", site(repository).account?.email)
        site.logout()
        assertNull(site.account)
        assertNull(site(repository).account)
        // After logout no session is left open on the server.
        assertEquals(0, server.sessions)
    }

    @Test
    fun loginIsRefusedForTheDemoFolderAndForAnotherAccount() = runBlocking {
        // A folder opened as demo refuses login with IllegalStateException before any account
        // check.
        refused<IllegalStateException> { runBlocking { site(folder(demo = true)).login("anna@example.org", "secret") } }
        val site = site(folder())
        site.login("anna@example.org", "secret")
        site.logout()
        // The folder stays tied to its account; the session just opened for another is closed.
        refused<IllegalArgumentException> { runBlocking { site.login("admin@example.org", "admin-secret") } }
        assertNull(site.account)
        assertEquals(0, server.sessions)
        // A wrong password reaches the caller as SiteException with the HTTP status 401.
        refused<SiteException> { runBlocking { site.login("anna@example.org", "wrong") } }.let { assertEquals(401, it.status) }
    }

    @Test
    fun refreshBringsTheBalanceAndKeepsIt() = runBlocking {
        val repository = folder()
        val site = site(repository)
        site.login("anna@example.org", "secret")
        // The credits are changed on the server after login, so only refreshAccess brings them in.
        // The new integration reading 7.25 shows the balance was saved.
        anna.credits = BigDecimal("7.25")
        site.refreshAccess()
        assertEquals("7.25", site.account?.balance?.credits)
        assertEquals("7.25", site(repository).account?.balance?.credits)
        assertTrue(site.account!!.displayBalance()!!.contains("7.25"))
    }

    /** A meeting with one recorded reflection, ready for transcription. */
    private suspend fun recorded(repository: VaultRepository): Pair<Meeting, String> {
        // Builds a client and a meeting, then attaches a cache file with text in it as the
        // recording and returns the meeting with the id of the attachment.
        val client = Client(number = 1, name = "Анна")
        repository.saveClient(client)
        val meeting = Meeting(clientId = client.id, number = 1, markdown = "Встреча")
        repository.saveMeeting(meeting)
        val audio = File(app.cacheDir, "voice.m4a").apply { writeText("сегодня   говорили о планах") }
        return meeting to repository.attachRecording(meeting.id, audio, 90_500).id
    }

    @Test
    fun transcriptionRunsAsAQueuedJobAndIsCharged() = runBlocking {
        val repository = folder()
        val site = site(repository)
        site.login("anna@example.org", "secret")
        val (meeting, reflection) = recorded(repository)
        // Accepted, then running: the pass ends pending and is tried again later.
        repeat(2) {
            // The first pass submits the job and the second finds it running; both end with
            // ProcessingPendingException, and the third pass finishes it.
            refused<ProcessingPendingException> { runBlocking { site.transcribe(meeting.id, reflection, true, "yandex", "yandex") } }
        }
        site.transcribe(meeting.id, reflection, true, "yandex", "yandex")
        val done = repository.loadMeeting(meeting.id)
        // The transcript is added to the meeting text with the runs of spaces collapsed, the first
        // letter in capitals and a full stop at the end.
        assertTrue(done.markdown.contains("Сегодня говорили о планах."))
        assertEquals(TranscriptionStatus.COMPLETE, done.reflections.single().transcriptionStatus)
        // Minutes go from 60, which the failing-job test shows unchanged, down to 58, and the
        // charge is the first entry of the RUB credit history.
        assertEquals(58, site.account?.minutes)
        assertEquals("9.90", site.account?.balance?.yandexCredits)
        val history = site.creditHistory("RUB").getJSONArray("history")
        assertEquals("transcribe", history.getJSONObject(0).getString("kind"))
    }

    @Test
    fun aJobThatFailsForWantOfCreditsMarksTheReflectionFailed() = runBlocking {
        val repository = folder()
        val site = site(repository)
        site.login("anna@example.org", "secret")
        // 0.01 credits are too few, so the job is accepted and run but then fails on the third
        // pass with status 402.
        anna.credits = BigDecimal("0.01")
        val (meeting, reflection) = recorded(repository)
        repeat(2) {
            refused<ProcessingPendingException> { runBlocking { site.transcribe(meeting.id, reflection, true, "openai", "openai") } }
        }
        assertEquals(402, refused<SiteException> { runBlocking { site.transcribe(meeting.id, reflection, true, "openai", "openai") } }.status)
        val failed = repository.loadMeeting(meeting.id)
        assertEquals(TranscriptionStatus.FAILED, failed.reflections.single().transcriptionStatus)
        // The meeting text is left as it was and no minutes are charged.
        assertEquals("Встреча", failed.markdown)
        assertEquals(60, site.account?.minutes)
    }

    @Test
    fun syncSendsLocalRecordsAndTakesRemoteOnes() = runBlocking {
        val repository = folder()
        val site = site(repository)
        site.login("anna@example.org", "secret")
        // Sync stays off until it is enabled after login.
        site.setEnabled(true)
        val client = Client(number = 1, name = "Анна")
        repository.saveClient(client)
        val meeting = Meeting(clientId = client.id, number = 1, markdown = "Первая встреча")
        repository.saveMeeting(meeting)
        // sync returns how many remote records it applied: 0 here, because this pass only sends
        // local ones. They are stored on the server under "kind:id".
        assertEquals(0, site.sync())
        assertEquals("Анна", anna.records.getValue("client:${client.id}").second.getString("name"))
        assertEquals("Первая встреча", anna.records.getValue("meeting:${meeting.id}").second.getString("markdown"))
        assertNotEquals("", site.lastSync)
        // A client created only on the server; the next pass applies it, so sync returns 1.
        server.edit(anna, "client", JSONObject().put("id", "remote-1").put("number", 2).put("name", "Борис")
            .put("description", "").put("deleted", false))
        assertEquals(1, site.sync())
        assertTrue(repository.state.value.snapshot.clients.any { it.name == "Борис" })
        // Nothing changed on either side: nothing is applied.
        assertEquals(0, site.sync())
    }

    @Test
    fun aConflictIsShownAndResolvedEitherWay() = runBlocking {
        val repository = folder()
        val site = site(repository)
        site.login("anna@example.org", "secret")
        site.setEnabled(true)
        val client = Client(number = 1, name = "Анна")
        repository.saveClient(client)
        site.sync()
        val key = "client:${client.id}"
        // Changes the description locally and on the server, starting from the server's current
        // copy. The pass applies nothing and records exactly one conflict that carries both
        // values.
        fun bothChange(local: String, remote: String) = runBlocking {
            repository.saveClient(repository.loadClient(client.id).copy(description = local))
            server.edit(anna, "client", JSONObject(anna.records.getValue(key).second.toString()).put("description", remote))
            assertEquals(0, site.sync())
            val conflict = site.conflicts.single()
            assertEquals(local, conflict.local.getString("description"))
            assertEquals(remote, conflict.remote.data.getString("description"))
        }
        bothChange("здесь", "на сайте")
        // Taking the remote side writes it into the folder and clears the conflict, so the next
        // pass has nothing to apply.
        site.resolve(site.conflicts.single(), useRemote = true)
        assertEquals("на сайте", repository.loadClient(client.id).description)
        assertTrue(site.conflicts.isEmpty())
        assertEquals(0, site.sync())

        bothChange("снова здесь", "снова на сайте")
        // Keeping the local side leaves the folder unchanged.
        site.resolve(site.conflicts.single(), useRemote = false)
        assertEquals("снова здесь", repository.loadClient(client.id).description)
        // The kept local copy goes to the site on the next pass, over the version it has seen.
        site.sync()
        assertEquals("снова здесь", anna.records.getValue(key).second.getString("description"))
    }

    @Test
    fun aLogoutDuringSyncIsNotUndone() = runBlocking {
        val repository = folder()
        // lateinit because the gateway below needs site before site() can build it.
        lateinit var site: SiteIntegration
        // Every call goes to a SiteApi except exchangeDelta, which logs out once the server has
        // answered, so the logout lands in the middle of a sync pass.
        val api = object : SiteGateway by SiteApi() {
            override suspend fun exchangeDelta(token: String, changes: JSONArray, knownVersions: JSONObject): Exchange =
                SiteApi().exchangeDelta(token, changes, knownVersions).also { site.logout() }
        }
        site = site(repository, api)
        site.login("anna@example.org", "secret")
        site.setEnabled(true)
        repository.saveClient(Client(number = 1, name = "Анна"))
        // The pass fails with IllegalStateException instead of finishing, and the account stays
        // null in this integration and in a new one, so the answer that arrived does not restore
        // the login.
        refused<IllegalStateException> { runBlocking { site.sync() } }
        assertNull(site.account)
        assertNull(site(repository).account)
    }
}
