/*
 * Runs the CalDAV sync against a Radicale server, started for each test by the rule, with a stub
 * calendar provider under Robolectric. setUp creates a "Work" calendar collection by MKCALENDAR.
 * Tests sign in through Accounts.discoverAccounts, register the account with AccountManager and
 * run SyncAdapter.onPerformSync directly. They then check the phone's side through
 * CalendarApp.phone and the server's side through Dav. The cases cover events arriving and going
 * from the server; events made on the phone being created, changed, reclassified and deleted on
 * the server; a wrong password; and the dropping of raws when the account is removed.
 */
package app.kompakt.calendar.sync

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.SyncResult
import android.os.Bundle
import android.provider.CalendarContract
import androidx.compose.runtime.mutableStateOf
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.ui.FileImport
import app.kompakt.calendar.ui.Nav
import app.kompakt.calendar.ui.saveEdit
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.provider.CalendarProvider

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val server = Radicale()
    private val context = RuntimeEnvironment.getApplication()
    private val account = Account("ann", "app.kompakt.calendar")
    private val dav = Dav("ann", "secret")
    /**
     * The ann/work/ collection under the server root, which setUp creates.
     */
    private val work by lazy { "${server.url}ann/work/".toHttpUrl() }

    @Before fun setUp() {
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        val name = "<d:set><d:prop><d:displayname>Work</d:displayname></d:prop></d:set>"
        // close releases the response, whose body is not needed.
        dav.send(Request.Builder().url(work).method("MKCALENDAR", "<c:mkcalendar $NS>$name</c:mkcalendar>".toRequestBody())).close()
    }

    /** Signs in as the sign-in screen does and adds the account; returns the names of the calendars found. */
    private fun signIn(password: String = "secret"): List<String> {
        // discoverAccounts returns the home to store and the calendars it found on the server.
        val (home, found) = Accounts.discoverAccounts(Accounts.Kind.CalDav, password, mutableStateOf("ann"), mutableStateOf(server.url))
        add(password, home)
        return found.map { it.name }
    }

    /**
     * The account's user data holds what sign-in stores: the kind, the server, the optional home
     * and the login.
     */
    private fun add(password: String, home: String?) = AccountManager.get(context).addAccountExplicitly(account, password, Bundle().apply {
        putString("kind", "caldav"); putString("server", Accounts.serverFor(Accounts.Kind.CalDav, "ann", server.url))
        home?.let { putString("home", it) }; putString("login", "ann")
    })

    /**
     * A fresh SyncResult per call makes its stats count only that one sync.
     */
    private fun sync() = SyncResult().also {
        val client = context.contentResolver.acquireContentProviderClient(CalendarContract.AUTHORITY)!!
        SyncAdapter(context, true, false).onPerformSync(account, Bundle(), CalendarContract.AUTHORITY, client, it)
    }

    private fun calendar() = CalendarApp.phone.calendars().single { it.ours }

    private fun titles(day: LocalDate) = CalendarApp.phone.occurrences(day, day, setOf(calendar().id)).map { it.title }

    /**
     * The raws listed are those kept for the work collection's URL.
     */
    private fun raws() = CalendarApp.raws.list(work.toString())

    @Test fun signingInFindsTheCalendarsAndSyncKeepsOneEach() {
        assertEquals(listOf("Work"), signIn())
        sync()
        // A second sync must not add a second calendar, or calendar()'s single would fail.
        sync()
        assertEquals("Work", calendar().name)
        assertTrue(calendar().writable)
    }

    @Test fun eventsOnTheServerArriveAndGoWhenRemovedThere() {
        signIn()
        // The event is put directly on the server, so the phone learns of it only by syncing.
        dav.put(work.resolve("dentist.ics")!!, ICS)
        assertEquals(1L, sync().stats.numInserts)
        assertEquals(listOf("Dentist"), titles(LocalDate.of(2026, 1, 10)))
        // Status is keyed by the account name "ann".
        assertEquals(SyncStatus.State.Synced, SyncStatus.all.value["ann"]!!.state)
        assertEquals(1, SyncStatus.all.value["ann"]!!.count)

        dav.delete(null, work.resolve("dentist.ics")!!)
        assertEquals(1L, sync().stats.numDeletes)
        assertEquals(emptyList<String>(), titles(LocalDate.of(2026, 1, 10)))
    }

    @Test fun eventsMadeHereReachTheServerAndTheirChangesAndDeleteFollow() {
        signIn()
        sync()
        // Typed as in the editor, its calendar named as a user names it, and saved with the app's own save.
        val editing = FileImport.new(null, CalendarApp.prefs.now, CalendarApp.phone.calendars())
        // "#work" picks the calendar by name, and the date is read relative to 1 January 2026 at
        // 09:00.
        editing.read("Lunch 3 Feb 2026 at 12 #work", LocalDateTime.of(2026, 1, 1, 9, 0), CalendarApp.prefs.now, CalendarApp.phone.calendars())
        // saveEdit is expected to return null here.
        assertEquals(null, runBlocking { saveEdit(Nav(), editing, calendar()) })
        val draft = editing.draft
        val at = draft.start
        // The new event's id is found through its single occurrence on its start day.
        val id = CalendarApp.phone.occurrences(at.toLocalDate(), at.toLocalDate(), setOf(calendar().id)).single().eventId
        val event = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id)
        sync()
        // The server file name comes from the single raw the sync kept for the collection.
        val file = work.resolve(raws().single().name)!!
        assertTrue(dav.get(file).first.contains("SUMMARY:Lunch\r\n"))

        // The change goes through phone.update, and the following sync must carry it to the
        // server.
        CalendarApp.phone.update(id, draft.copy(title = "Lunch with Bo"))
        sync()
        assertTrue(dav.get(file).first.contains("SUMMARY:Lunch with Bo\r\n"))
        assertEquals(listOf("Lunch with Bo"), titles(at.toLocalDate()))
        // An access level set back to the default drops the classification on the server too.
        for ((level, line) in listOf(CalendarContract.Events.ACCESS_PRIVATE to true, CalendarContract.Events.ACCESS_DEFAULT to false)) {
            context.contentResolver.update(event, ContentValues().apply { put(CalendarContract.Events.ACCESS_LEVEL, level) }, null, null)
            sync()
            assertEquals(line, dav.get(file).first.contains("CLASS:PRIVATE\r\n"))
        }

        // The delete goes through the resolver; after the sync the server answers 404 and no raw
        // is left.
        context.contentResolver.delete(event, null, null)
        sync()
        assertEquals(404, assertThrows(HttpException::class.java) { dav.get(file) }.code)
        assertEquals(emptyList<Raws.Raw>(), raws())
    }

    @Test fun aWrongPasswordIsRefused() {
        // Accounts.check against the server throws AuthException for the wrong password.
        assertThrows(AuthException::class.java) { Accounts.check(Accounts.Kind.CalDav, "ann", "wrong", server.url) }
        // The account is added with the wrong password and no home, so the sync itself meets the
        // refusal.
        add("wrong", null)
        assertEquals(1L, sync().stats.numAuthExceptions)
        assertEquals(SyncStatus.State.WrongPassword, SyncStatus.all.value["ann"]!!.state)
    }

    @Test fun removingTheAccountDropsItsRaws() {
        signIn()
        dav.put(work.resolve("dentist.ics")!!, ICS)
        sync()
        assertEquals(1, raws().size)
        // The call is made for its effect of dropping the account's raws.
        Authenticator(context).getAccountRemovalAllowed(null, account)
        assertEquals(emptyList<Raws.Raw>(), raws())
    }

    private companion object {
        /**
         * These declarations bind the d and c prefixes that setUp's MKCALENDAR body uses.
         */
        const val NS = "xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\""
        val ICS = listOf(
            "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Test//EN", "BEGIN:VEVENT", "UID:dentist",
            "DTSTAMP:20260101T000000Z", "DTSTART:20260110T100000Z", "DTEND:20260110T110000Z", "SUMMARY:Dentist",
            "END:VEVENT", "END:VCALENDAR", "",
        ).joinToString("\r\n")
    }
}
