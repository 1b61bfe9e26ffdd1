/*
 * Tests signing in to a CalDAV server, and adding and removing a calendar by link, through the
 * app's screens. A server rule serves a calendar named Work for the user ann, created in setUp. A
 * local HTTP server offers a calendar feed and a plain page. Each test drives the forms and waits
 * for Nav to move, since adding works in the background. It then checks the system accounts of
 * ACCOUNT_TYPE and the app's own calendars in the provider. Sync is run by hand through
 * SyncAdapter, not by the system.
 */
package app.kompakt.calendar.ui

import app.kompakt.calendar.Screens
import android.accounts.Account
import android.accounts.AccountManager
import android.content.SyncResult
import android.os.Bundle
import android.provider.CalendarContract
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.sync.Accounts
import app.kompakt.calendar.sync.Dav
import app.kompakt.calendar.sync.Radicale
import app.kompakt.calendar.sync.SyncAdapter
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.provider.CalendarProvider

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class AccountScreensTest {
    @get:Rule val server = Radicale()
    @get:Rule val rule = createEmptyComposeRule()
    private val context = RuntimeEnvironment.getApplication()
    private val nav = Nav()

    /**
     * The calendar name line is inserted after the first VERSION:2.0 only, so the feed is named
     * Team, which the link test expects as the Link screen's name and as the only calendar.
     */
    private val feed = javaClass.getResource("/ics/three.ics")!!.readText().replaceFirst("VERSION:2.0", "VERSION:2.0\nX-WR-CALNAME:Team")

    /** The feed at /team.ics and a plain page anywhere else. */
    private val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The context for "/" catches every path, so any address other than /team.ics, such as
        // page.html, gets the HTML page.
        createContext("/") { x ->
            val body = if (x.requestURI.path == "/team.ics") feed else "<html><body>Hello</body></html>"
            // The length is the byte count of the body, not its character count, so a fixed
            // Content-Length matches what is written.
            x.sendResponseHeaders(200, body.toByteArray().size.toLong())
            // Closing the response body through use ends the exchange.
            x.responseBody.use { it.write(body.toByteArray()) }
        }
        // Port 0 lets the system pick a free port, and site reads it back from the bound address.
        start()
    }
    private val site = "http://127.0.0.1:${web.address.port}/"

    @Before fun setUp() {
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        val name = "<d:set><d:prop><d:displayname>Work</d:displayname></d:prop></d:set>"
        val mk = "<c:mkcalendar xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">$name</c:mkcalendar>"
        // Creating the Work collection under ann before each test means sign-in finds exactly one
        // calendar, hence "1 calendar added."; close releases the response.
        Dav("ann", "secret").send(Request.Builder().url("${server.url}ann/work/".toHttpUrl()).method("MKCALENDAR", mk.toRequestBody())).close()
    }

    /**
     * Stopping with a delay of 0 ends the server at once, without waiting for open exchanges.
     */
    @After fun tearDown() = web.stop(0)

    private fun accounts() = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).toList()

    /**
     * Only calendars flagged as the app's own are kept, by name, so other calendars in the
     * provider don't affect the checks.
     */
    private fun ours() = CalendarApp.phone.calendars().filter { it.ours }.map { it.name }

    /** Fills the sign-in form (user name, password, server) and presses Sign in. */
    private fun signIn(password: String) {
        nav.open(Screen.SignIn(Accounts.Kind.CalDav))
        show { Screens(nav) }
        // The text fields are matched by index in screen order: 0 is the user name, 1 the password
        // and 2 the server address.
        listOf("ann", password, server.url).forEachIndexed { i, text -> rule.onAllNodes(hasSetTextAction())[i].performTextInput(text) }
        rule.onNodeWithText("Sign in").performClick()
    }

    /** Runs the sync the system was asked for, as the sync service would. */
    private fun sync(account: Account) {
        val client = context.contentResolver.acquireContentProviderClient(CalendarContract.AUTHORITY)!!
        // onPerformSync runs on the test thread with a fresh Bundle and SyncResult, so its work is
        // done before the test opens the Accounts screen and expects "Synced".
        SyncAdapter(context, true, false).onPerformSync(account, Bundle(), CalendarContract.AUTHORITY, client, SyncResult())
    }

    /**
     * Substring matching lets the expected message be part of a longer line; the wait fails the
     * test after 10 seconds.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun signingInAddsTheAccountWithItsCalendarsAndSigningOutTakesThemAway() {
        signIn("secret")
        // Sign-in finishes in the background, so the test polls until Nav has moved to Month.
        rule.waitUntil(10_000) { nav.top == Screen.Month }
        assertEquals("Signed in. 1 calendar added.", nav.told?.message)
        sync(accounts().single())

        nav.open(Screen.Accounts)
        rule.onNodeWithText("ann · Synced", substring = true).performClick()
        rule.onNodeWithText("Work").assertExists()
        // The first tap opens a confirmation; the dialog's button carries the same text, so index
        // 1 is the confirming one.
        rule.onNodeWithText("Sign out").performClick()
        rule.onAllNodesWithText("Sign out")[1].performClick()
        // Waiting for idle lets the removal finish before the accounts and calendars are checked.
        rule.waitForIdle()
        assertEquals(Screen.Accounts, nav.top)
        assertEquals(emptyList<Account>(), accounts())
        assertEquals(emptyList<String>(), ours())
    }

    @Test fun aWrongPasswordIsShownAndAddsNothing() {
        signIn("wrong")
        // The error names the server address that was typed, so the expected text is built from
        // server.url.
        waitFor("${server.url} didn't accept that user name and password.")
        assertEquals(emptyList<Account>(), accounts())
    }

    @Test fun aLinkIsAddedWithItsCalendarAndRemovedFromItsScreen() {
        nav.open(Screen.AddLink(site + "team.ics"))
        show { Screens(nav) }
        rule.onNodeWithText("Add calendar").performClick()
        // Success navigates to the Link screen named after the feed's calendar name.
        rule.waitUntil(10_000) { nav.top == Screen.Link("Team") }
        assertEquals(Accounts.Kind.Link, Accounts.kind(context, accounts().single()))
        assertEquals(listOf("Team"), ours())

        rule.onNodeWithText("Remove calendar").performClick()
        rule.onAllNodesWithText("Remove calendar")[1].performClick()
        rule.waitForIdle()
        assertEquals(emptyList<Account>(), accounts())
        assertEquals(emptyList<String>(), ours())
    }

    @Test fun anAddressThatIsNoCalendarSaysSo() {
        // page.html falls to the catch-all handler and gets HTML, not a calendar.
        nav.open(Screen.AddLink(site + "page.html"))
        show { Screens(nav) }
        rule.onNodeWithText("Add calendar").performClick()
        waitFor("That link doesn't lead to a calendar.")
        assertEquals(emptyList<Account>(), accounts())
    }
}
