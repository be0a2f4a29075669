/*
 * Runs NewsAccess, UsageStats with UsageApi, and SubscriptionAccess against a SiteStandIn server
 * that is started before each test and shut down after it. Stores and preferences live in the
 * Robolectric application, so building a new object over them shows what was persisted. The clocks
 * are lambdas over test variables, so the tests move time without waiting.
 */
package ru.calnerio.local.network

import android.app.Application
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calnerio.local.analytics.UsageApi
import ru.calnerio.local.analytics.UsagePreferences
import ru.calnerio.local.analytics.UsageStats
import ru.calnerio.local.domain.SubscriptionClockSample
import ru.calnerio.local.storage.NewsStore
import ru.calnerio.local.storage.SubscriptionStore
import ru.calnerio.stubs.SiteStandIn

/** News, usage statistics and the subscription login, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PublicServicesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: SiteStandIn

    @Before
    fun setUp() {
        server = SiteStandIn().start()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Elapsed-time clock passed to NewsAccess; tests advance it to move past the refresh throttle.
     * The other clock always returns 1_000.
     */
    private var elapsed = 0L
    /**
     * Each call makes a new NewsAccess over the same NewsStore(app), so a second instance sees
     * only what the first one persisted.
     */
    private fun news() = NewsAccess(NewsStore(app), NewsApi(), { elapsed }, { 1_000L })

    @Test
    fun newsListOlderPageAndReadMarks() = runBlocking {
        repeat(31) { server.addNews("Новость ${it + 1}", "Текст ${it + 1}") }
        val news = news()
        // With 31 items the first page holds 30, newest first ("31"). The older page adds the last
        // one, and a null nextBefore means there is nothing older.
        news.refresh(force = true)
        assertEquals(30, news.state.value.items.size)
        assertEquals("31", news.state.value.items.first().id)
        news.refresh(force = true, older = true)
        assertEquals(31, news.state.value.items.size)
        assertNull(news.state.value.nextBefore)
        // Marking one item read leaves 30 of the 31 unread.
        news.markRead(news.state.value.items.first())
        assertEquals(30, news.state.value.unread)
        news.markAllRead()
        // Marks are kept for the next start; a later item arrives unread.
        val again = news()
        again.load()
        assertEquals(0, again.state.value.unread)
        server.addNews("Свежая", "Текст")
        again.refresh(force = true)
        assertEquals(1, again.state.value.unread)
    }

    @Test
    fun newsKeepsTheListWhenTheServerFailsAndThrottlesRefreshes() = runBlocking {
        server.addNews("Новость", "Текст")
        val news = news()
        // A refresh that is not forced, made after only 60_000 ms of elapsed time, does not fetch
        // the second item, so the list stays at one.
        news.refresh()
        server.addNews("Вторая", "Текст")
        elapsed += 60_000
        news.refresh()
        assertEquals(1, news.state.value.items.size)
        // With the server down, a forced refresh keeps the list, clears refreshing and sets a
        // message with the failure text.
        server.shutdown()
        news.refresh(force = true)
        assertEquals(1, news.state.value.items.size)
        assertFalse(news.state.value.refreshing)
        assertTrue(news.state.value.message.startsWith("Не удалось обновить новости"))
        // Starts a new server so that tearDown has a running one to shut down.
        server = SiteStandIn().start()
    }

    @Test
    fun oneUsageReportADayAfterTheNotice() = runBlocking {
        var now = 1_000_000_000L
        val stats = UsageStats(UsagePreferences(app)) { now }
        val api = UsageApi().apply { setAllowed(true) }
        // Sends a report only if stats produces one, and calls accepted only when send returns
        // true.
        suspend fun report() {
            stats.report("0.8.17", 45, false)?.let { if (api.send(it)) stats.accepted(it) }
        }
        // Before noticeShown, report produces nothing, so nothing reaches the server.
        report()
        assertEquals(0, server.usageReports.size)
        stats.noticeShown()
        report()
        // One hour after the first report no second one is sent; a further UsageStats.DAY later
        // the second one goes out.
        now += 60 * 60 * 1000L
        report()
        assertEquals(1, server.usageReports.size)
        now += UsageStats.DAY
        report()
        assertEquals(2, server.usageReports.size)
    }

    @Test
    fun subscriptionLoginIsRefusedWithoutASignedLicence() = runBlocking {
        server.addAccount("anna@example.org", "secret")
        val access = SubscriptionAccess(SubscriptionStore(app), SiteApi(), {
            // The third value of the sample is -1 here, while the other tests use a real boot
            // number.
            SubscriptionClockSample(System.currentTimeMillis(), SystemClock.elapsedRealtime(), -1)
        })
        try {
            // The account exists but the server gives no signed licence, so login throws
            // IllegalArgumentException and nothing is stored or activated.
            access.login("anna@example.org", "secret")
            fail("a login without a licence")
        } catch (refused: IllegalArgumentException) {
            assertTrue(refused.message!!.contains("подписанного подтверждения"))
        }
        assertFalse(access.hasActivePass())
        assertNull(SubscriptionStore(app).read())
        // The session opened for the refused login is closed again.
        assertEquals(0, server.sessions)
    }
}
