/*
 * Sends support chat traffic between a user and the admin through SiteApi.messages against a
 * SiteStandIn server, with a fresh server and both accounts created before each test. The private
 * helpers each build one mode's JSON request (history, send or inbox) and block on the suspend
 * call. history and inbox turn the reply arrays into SupportMessage and SupportContact values. The
 * admin account is added first and the user second, so the user addresses peer 1 and the admin
 * sees the user as contact 2.
 */
package ru.calnerio.local.network

import android.app.Application
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calnerio.stubs.SiteStandIn

/** The support chat as MemoViewModel drives it through SiteApi.messages, against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupportChatTest {
    private lateinit var server: SiteStandIn
    private val api = SiteApi()

    @Before
    fun setUp() {
        server = SiteStandIn().start()
        server.addAccount("admin@example.org", "admin-secret")
        server.addAccount("anna@example.org", "secret")
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Asks for the whole thread with one peer; a "before" of 0 is what these tests send for the
     * first page.
     */
    private fun history(token: String, peer: Long) = runBlocking {
        api.messages(token, JSONObject().put("mode", "history").put("peer_id", peer).put("before", 0)).getJSONArray("messages")
            .let { list -> List(list.length()) { SupportMessage.read(list.getJSONObject(it)) } }
    }

    /**
     * Each call gets a new random request id unless the caller passes one, so repeats are only
     * deduplicated when a test reuses an id on purpose.
     */
    private fun send(token: String, peer: Long, text: String, requestId: String = UUID.randomUUID().toString()) = runBlocking {
        api.messages(token, JSONObject().put("mode", "send").put("peer_id", peer).put("text", text).put("request_id", requestId))
    }

    private fun inbox(token: String) = runBlocking {
        api.messages(token, JSONObject().put("mode", "inbox").put("search", "").put("page", 1)).getJSONArray("contacts")
            .let { list -> List(list.length()) { SupportContact.read(list.getJSONObject(it)) } }
    }

    @Test
    fun aMessageReachesTheAdminInboxAndTheAnswerComesBack() = runBlocking {
        val user = api.login("anna@example.org", "secret").token
        val request = UUID.randomUUID().toString()
        // Sending twice with the same request id checks that the server keeps the message only
        // once.
        send(user, 1, "Здравствуйте, не приходит расшифровка", request)
        // A repeated send with the same request id lands once.
        send(user, 1, "Здравствуйте, не приходит расшифровка", request)
        val admin = api.login("admin@example.org", "admin-secret").token
        val contact = inbox(admin).single()
        assertEquals(2L, contact.id)
        // One unread message, not two, confirms that the repeated send was dropped.
        assertEquals(1, contact.unread)
        val received = history(admin, contact.id).single()
        assertFalse(received.own)
        // The "read" mode takes the ids to mark, so passing the one received id should clear the
        // contact's unread count.
        api.messages(admin, JSONObject().put("mode", "read").put("peer_id", contact.id).put("ids", JSONArray().put(received.id)))
        assertEquals(0, inbox(admin).single().unread)
        send(admin, contact.id, "Проверим, спасибо")
        // merge is given the first message again alongside the full history, so the expected
        // two-item result shows that an overlapping entry is not duplicated.
        val thread = SupportMessage.merge(listOf(history(user, 1).first()), history(user, 1))
        assertEquals(listOf(true, false), thread.map { it.own })
        assertEquals("Проверим, спасибо", thread.last().text)
    }

    @Test
    fun onlyTheAdminHasAnInbox() = runBlocking {
        val user = api.login("anna@example.org", "secret").token
        try {
            inbox(user)
            fail("a user's inbox")
        } catch (error: SiteException) {
            // The server refuses a non-admin inbox with HTTP 403, and SiteApi surfaces this as a
            // SiteException carrying that status.
            assertEquals(403, error.status)
        }
    }
}
