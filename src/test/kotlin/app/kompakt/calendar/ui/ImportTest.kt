/*
 * Tests opening a shared iCalendar file. Incoming.open reads the file through the content resolver
 * and puts the result into Nav. For a calendar file it opens the import screen, and for anything
 * else it reports a message and stays on Month. setUp makes two local calendars, Home and Work, so
 * the import test can check that events go only into the chosen one.
 */
package app.kompakt.calendar.ui

import android.content.ContentValues
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.Incoming
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.provider.CalendarProvider

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ImportTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val resolver = RuntimeEnvironment.getApplication().contentResolver
    private val nav = Nav()

    @Before fun setUp() {
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        // Calendars are inserted as a sync adapter for a LOCAL account named "me", as
        // CalendarContract requires for writing to Calendars.
        val sync = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(Calendars.ACCOUNT_NAME, "me").appendQueryParameter(Calendars.ACCOUNT_TYPE, "LOCAL").build()
        listOf("Home", "Work").forEach { name -> resolver.insert(sync, ContentValues().apply { put(Calendars.CALENDAR_DISPLAY_NAME, name) }) }
    }

    /** Opens [text] the way MainActivity hands over a shared file. */
    private fun open(text: String) {
        val uri = Uri.parse("content://files/shared.ics")
        // Robolectric's shadow resolver returns this text when the URI is opened, so no real file
        // is needed.
        shadowOf(resolver).registerInputStream(uri, text.byteInputStream())
        // Incoming.open suspends, so the test blocks until it has finished.
        runBlocking { Incoming.open(nav, null, resolver, uri) }
    }

    private fun titles(calendar: String): List<String> {
        val id = CalendarApp.phone.calendars().single { it.name == calendar }.id
        // A fixed window chosen to hold all of the fixture's events, including each occurrence of
        // its series.
        return CalendarApp.phone.occurrences(LocalDate.of(2026, 2, 1), LocalDate.of(2026, 4, 30), setOf(id)).map { it.title }
    }

    @Test fun fileShowsItsEventsAndAddAllPutsThemIntoTheChosenCalendar() {
        open(javaClass.getResource("/ics/three.ics")!!.readText())
        assertEquals(Screen.Import, nav.top)
        show { ImportScreen(nav) }
        // The screen counts the file's events: three, one being a repeating series.
        rule.onNodeWithText("3 events").assertExists()
        listOf("Team call", "Dentist", "Holiday").forEach { rule.onNodeWithText(it).assertExists() }
        // Choosing Work here decides which calendar "Add all" writes to.
        rule.onNodeWithText("Work").performClick()
        rule.onNodeWithText("Add all").performClick()
        // Going home is the adding's last step.
        rule.waitUntil(5_000) { nav.top == Screen.Month }

        assertEquals("Added 3 events to Work", nav.told!!.message)
        // March 9 is excluded and March 16 moved; the series runs five Mondays from March 2.
        assertEquals(listOf("Team call", "Dentist", "Holiday", "Team call moved", "Team call", "Team call"), titles("Work"))
        // Home was not chosen, so nothing was written to it.
        assertEquals(emptyList<String>(), titles("Home"))
    }

    @Test fun fileThatIsNoCalendarIsToldAndAddsNothing() {
        // Plain text with no calendar data is refused.
        open("Dentist on Tuesday at 9\n")
        assertEquals("That link doesn't lead to a calendar.", nav.told!!.message)
        assertEquals(Screen.Month, nav.top)
        // No events from the file are kept in Nav.
        assertNull(nav.fileEvents)
    }
}
