/*
 * Robolectric tests that launch MainActivity with each kind of incoming intent and then inspect
 * the Nav it holds. Most tests grant calendar access before launching; setUp makes a local
 * calendar each time so events can be added to it. The last test launches without access and
 * checks that the request is held until access arrives and the activity resumes.
 */
package app.kompakt.calendar

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import app.kompakt.calendar.ui.Nav
import app.kompakt.calendar.ui.Screen
import app.kompakt.calendar.ui.event
import app.kompakt.calendar.ui.localCalendar
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each request form that MainActivity.handle takes reaches its screen. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Id of the local calendar made before each test; event() adds its rows to it.
     */
    private var cal = 0L

    @Before fun setUp() { cal = localCalendar() }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    /**
     * setClass points any intent at MainActivity whatever its action, and use closes the scenario
     * after the check, so each open starts a fresh activity even when a test opens twice.
     */
    private fun open(intent: Intent, check: (Nav) -> Unit) = ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java)).use { scenario ->
        shadowOf(Looper.getMainLooper()).idle()
        scenario.onActivity { check(it.nav) }
    }

    /**
     * Seconds and nanoseconds are zeroed because the intents carry whole milliseconds; anything
     * finer would be lost and the equality checks on the draft's start and end would fail.
     */
    private val start = LocalDateTime.now().plusDays(2).withHour(10).withMinute(0).withSecond(0).withNano(0)
    /**
     * Converts in the JVM default zone, giving the epoch milliseconds the calendar extras and
     * Screen.Event use.
     */
    private fun millis(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test fun addAccountOpensAddAccount() {
        open(Intent().putExtra("add_account", true)) { assertEquals(Screen.AddAccount, it.top) }
    }

    @Test fun calendarLinksOpenAddLink() {
        // A webcal link keeps its own scheme in AddLink; the shared https text arrives the same
        // way through EXTRA_TEXT.
        open(Intent(Intent.ACTION_VIEW, Uri.parse("webcal://example.org/team.ics"))) { assertEquals(Screen.AddLink("webcal://example.org/team.ics"), it.top) }
        open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/calendar/team.ics")) {
            assertEquals(Screen.AddLink("https://example.org/calendar/team.ics"), it.top)
        }
    }

    @Test fun anOpenedCalendarFileOpensImport() {
        grant()
        val text = javaClass.getResource("/ics/three.ics")!!.readText()
        val file = File.createTempFile("three", ".ics").apply { writeText(text) }
        open(Intent(Intent.ACTION_VIEW, Uri.fromFile(file))) { nav ->
            // The file is read off the main thread.
            repeat(100) { if (nav.top != Screen.Import) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
            assertEquals(Screen.Import, nav.top)
            assertEquals(3, nav.fileEvents!!.events.size)
        }
    }

    @Test fun viewOfAnEventOpensIt() {
        grant()
        val id = event(cal, "Dentist", start)
        open(Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(Events.CONTENT_URI, "$id"))) {
            // The expected end is an hour after start, so this relies on event() making one-hour
            // events.
            assertEquals(Screen.Event(id, millis(start), millis(start.plusHours(1))), it.top)
        }
    }

    @Test fun insertFillsTheEditor() {
        grant()
        val intent = Intent(Intent.ACTION_INSERT, Events.CONTENT_URI).putExtra(Events.TITLE, "Review")
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, millis(start)).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, millis(start.plusMinutes(30)))
            .putExtra(Events.EVENT_LOCATION, "Room 4").putExtra(Events.DESCRIPTION, "Slides").putExtra(Events.RRULE, "FREQ=WEEKLY;BYDAY=FR")
        open(intent) { nav ->
            assertEquals(Screen.Edit, nav.top)
            val editing = nav.editing!!
            // TITLE, EVENT_LOCATION and DESCRIPTION land in the draft's title, location and notes.
            assertEquals(listOf("Review", "Room 4", "Slides"), listOf(editing.draft.title, editing.draft.location, editing.draft.notes))
            assertEquals(start to start.plusMinutes(30), editing.draft.start to editing.draft.end)
            // The recurrence rule is kept verbatim on editing, not on the draft.
            assertEquals("FREQ=WEEKLY;BYDAY=FR", editing.rule)
        }
    }

    @Test fun sharedTextIsReadIntoTheEditor() {
        grant()
        // Plain text that is not a link goes to the editor: the title is the words before the time
        // phrase, "1pm" gives hour 13, and the notes keep the whole text, second line included.
        open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Lunch with Ana tomorrow at 1pm\nBring the plans")) { nav ->
            assertEquals(Screen.Edit, nav.top)
            assertEquals("Lunch with Ana", nav.editing!!.draft.title)
            assertEquals(13, nav.editing!!.draft.start.hour)
            assertEquals("Lunch with Ana tomorrow at 1pm\nBring the plans", nav.editing!!.draft.notes)
        }
    }

    /**
     * Without a grant before launch the first screen is Month; a stack of exactly Month then Edit
     * after resuming shows the held insert ran once and was pushed on top.
     */
    @Test fun aRequestBeforeAccessWaitsAndRunsOnceAfter() {
        val intent = Intent(Intent.ACTION_INSERT, Events.CONTENT_URI).putExtra(Events.TITLE, "Review").setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            scenario.onActivity { assertEquals(Screen.Month, it.nav.top) }
            grant()
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { assertEquals(listOf(Screen.Month, Screen.Edit), it.nav.stack.toList()) }
        }
    }
}
