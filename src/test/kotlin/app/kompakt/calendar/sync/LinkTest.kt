/*
 * Tests adding and syncing a calendar subscribed by link. The tests run against an in-process HTTP
 * server that serves the three-event fixture with a calendar name and colour added. The server
 * answers 304 whenever If-None-Match equals the current tag, so tests steer what a sync sees by
 * changing the feed and tag fields. The path under test runs through checkLink, then
 * addLinkAccount, then SyncAdapter.onPerformSync, and the results are read back through
 * CalendarApp.phone calendars and occurrences.
 */
package app.kompakt.calendar.sync

import android.accounts.Account
import android.content.SyncResult
import android.os.Bundle
import android.provider.CalendarContract
import androidx.compose.runtime.mutableStateOf
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.model.FeedException
import app.kompakt.calendar.ui.addLinkAccount
import app.kompakt.calendar.ui.checkLink
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.provider.CalendarProvider

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private val context = RuntimeEnvironment.getApplication()

    /** The feed the server gives, and its ETag: a request with that ETag gets 304. */
    private var feed = javaClass.getResource("/ics/three.ics")!!.readText()
        .replaceFirst("VERSION:2.0", "VERSION:2.0\nX-WR-CALNAME:Team\nX-APPLE-CALENDAR-COLOR:#3366CC")
    private var tag = "\"1\""
    /**
     * Port 0 binds a free port, and a backlog of 0 leaves the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            val (code, body) = when {
                // Any other path gets an HTML page, which the no-feed test relies on.
                x.requestURI.path != "/team.ics" -> 200 to "<html><body>Hello</body></html>"
                // A matching tag gives 304 with an empty body whatever the feed now holds.
                x.requestHeaders.getFirst("If-None-Match") == tag -> 304 to ""
                else -> 200 to feed.also { x.responseHeaders.add("ETag", tag) }
            }
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer no body follows, which a 304 needs; other bodies are
            // sent with their exact byte length.
            x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            x.responseBody.use { it.write(bytes) }
        }
        // The server starts as the test instance is built, so each test has its own server, and
        // tearDown stops it.
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/team.ics"

    @Before fun setUp() {
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
    }

    @After fun tearDown() = server.stop(0)

    /**
     * checkLink reads the address from a state holder as the UI field would, and its result feeds
     * addLinkAccount; runBlocking makes the test wait for both.
     */
    private fun add(): Account = runBlocking { addLinkAccount(context, "Team", checkLink(context, mutableStateOf(url))) }

    /**
     * A fresh SyncResult per call makes its stats count only that one sync.
     */
    private fun sync(account: Account) = SyncResult().also {
        val client = context.contentResolver.acquireContentProviderClient(CalendarContract.AUTHORITY)!!
        SyncAdapter(context, true, false).onPerformSync(account, Bundle(), CalendarContract.AUTHORITY, client, it)
    }

    private fun titles(day: LocalDate) = CalendarApp.phone.occurrences(day, day, setOf(calendar().id)).map { it.title }

    private fun calendar() = CalendarApp.phone.calendars().single { it.ours }

    @Test fun checkingAFeedReadsItsNameAndColour() {
        val checked = runBlocking { checkLink(context, mutableStateOf(url)) }
        // 0xFF3366CC is the feed's #3366CC with a fully opaque alpha byte in front.
        assertEquals(Links.Checked(url, "Team", 0xFF3366CC.toInt()), checked)
    }

    @Test fun addingMakesTheAccountAndItsCalendarAndTheSameLinkIsRefusedAfter() {
        val account = add()
        assertEquals(Accounts.Kind.Link, Accounts.kind(context, account))
        assertEquals("Team" to 0xFF3366CC.toInt(), calendar().let { it.name to it.color })
        // Once the account exists, checking the same address again is refused as Already.
        val again = assertThrows(FeedException::class.java) { runBlocking { checkLink(context, mutableStateOf(url)) } }
        assertEquals(FeedException.Why.Already, again.why)
    }

    @Test fun syncPutsTheFeedsEventsInAndA304ChangesNothing() {
        val account = add()
        assertEquals(3L, sync(account).stats.numInserts)
        assertEquals(listOf("Dentist"), titles(LocalDate.of(2026, 3, 10)))
        assertEquals(listOf("Team call moved"), titles(LocalDate.of(2026, 3, 16)))
        // Sync status is keyed by the link's name, "Team".
        assertEquals(3, SyncStatus.all.value["Team"]!!.count)

        // The feed changes but keeps its ETag, so the server answers 304.
        feed = feed.replace("SUMMARY:Dentist", "SUMMARY:Doctor")
        // The tag is unchanged, so the server answers 304, nothing is inserted and the old title
        // stays.
        assertEquals(0L, sync(account).stats.numInserts)
        assertEquals(listOf("Dentist"), titles(LocalDate.of(2026, 3, 10)))

        // With a new ETag the changed event comes back and one gone from the feed goes.
        tag = "\"2\""
        // The pattern expects \n line endings in the fixture and removes the whole holiday VEVENT.
        feed = feed.replace(Regex("BEGIN:VEVENT\nUID:holiday.*?END:VEVENT\n", RegexOption.DOT_MATCHES_ALL), "")
        val third = sync(account).stats
        // This sync must report exactly one insert and one delete.
        assertEquals(1L to 1L, third.numInserts to third.numDeletes)
        assertEquals(listOf("Doctor"), titles(LocalDate.of(2026, 3, 10)))
        // The holiday's day is empty because the event is gone from the feed.
        assertEquals(emptyList<String>(), titles(LocalDate.of(2026, 3, 12)))
    }

    @Test fun anAddressThatIsNoFeedIsRefused() {
        val e = assertThrows(FeedException::class.java) {
            // Any path other than /team.ics gets the HTML page, which checkLink refuses as not a
            // calendar.
            runBlocking { checkLink(context, mutableStateOf(url.replace("team.ics", "page.html"))) }
        }
        assertEquals(FeedException.Why.NotCalendar, e.why)
    }
}
