/*
 * Drives the settings screens under Robolectric against the CalendarProvider and ContactsProvider
 * registered in setUp, and checks what each choice changes. The changes checked are the Month
 * screen's events and column order, a new draft's default reminder, the stored home area, and a
 * calendar of birthdays built from contacts. Each test first resets CalendarApp.prefs, because the
 * settings outlive a single test. Screens are shown through show, sometimes beside a MonthScreen
 * so the effect appears in the same composition.
 */
package app.kompakt.calendar.ui

import android.Manifest
import android.content.ContentValues
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.birthdaysCalendar
import app.kompakt.calendar.store.Draft
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.provider.CalendarProvider
import stubs.provider.ContactsProvider

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val day = LocalDate.of(2026, 5, 16)

    @Before fun setUp() {
        // Registered under the real calendar and contacts authorities, so resolver calls in this
        // process for those URIs reach these provider classes.
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CONTACTS)
        // The settings live as long as the process, so each test starts from the same ones.
        CalendarApp.prefs.update { it.copy(hidden = emptySet(), weekStart = 1, homeName = "", birthdays = false) }
    }

    /** A settings screen on the left and the Month screen, open on [day], on the right. */
    private fun besideTheMonth(settings: @Composable () -> Unit) {
        // The Month screen gets its own Nav, opened on day, separate from the Nav handed to the
        // settings screen.
        val month = Nav().also { it.day = day }
        show {
            Row {
                Box(Modifier.weight(1f)) { settings() }
                Box(Modifier.weight(1f)) { MonthScreen(month) }
            }
        }
    }

    @Test fun hidingACalendarHidesItsEventsAndShowingBringsThemBack() {
        val values = ContentValues().apply { put(Calendars.CALENDAR_DISPLAY_NAME, "Work"); put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER) }
        // Inserted as a sync adapter for a local account. The calendar provider fills account_name
        // and account_type from these query parameters, and the URI it returns ends in the new
        // calendar's id.
        val uri = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(Calendars.ACCOUNT_NAME, "me").appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build()
        val work = app.contentResolver.insert(uri, values)!!.lastPathSegment!!.toLong()
        // Dentist goes into the Work calendar from 9:00 to 10:00 on day, in the device zone, so
        // the Month screen on the right should list it.
        CalendarApp.phone.insert(Draft("Dentist", day.atTime(9, 0), day.atTime(10, 0), false, "", "", null, emptyList(), work, ZoneId.systemDefault()))
        besideTheMonth { CalendarsScreen(Nav()) }
        // With substring = true, any content description that merely contains Dentist matches.
        rule.onNode(hasContentDescription("Dentist", substring = true)).assertExists()
        // The first "Work" is the row naming where new events go.
        rule.onAllNodesWithText("Work")[1].performClick()
        rule.onNode(hasContentDescription("Dentist", substring = true)).assertDoesNotExist()
        // A second click on the same row is expected to show the calendar again.
        rule.onAllNodesWithText("Work")[1].performClick()
        rule.onNode(hasContentDescription("Dentist", substring = true)).assertExists()
    }

    @Test fun aNewEventGetsTheChosenDefaultReminder() {
        show { ReminderChoiceScreen(Nav(), false) }
        rule.onNodeWithText("30 minutes before").performClick()
        // A draft made from the current prefs has to carry the 30-minute choice as its only
        // reminder.
        assertEquals(listOf(30), FileImport.new(null, CalendarApp.prefs.now, emptyList()).draft.reminders)
    }

    @Test fun theWeekStartMovesTheGridsFirstColumn() {
        besideTheMonth { WeekStartScreen(Nav()) }
        // The left edge, in root coordinates, of the node described by name, used to compare
        // column positions in the Month grid.
        fun left(name: String) = rule.onNodeWithContentDescription(name).fetchSemanticsNode().boundsInRoot.left
        // With weekStart 1 from setUp, Monday is expected left of Sunday.
        assertTrue(left("Monday") < left("Sunday"))
        // Sunday is not on the first page of the week start choices, so the page is turned first.
        rule.onNodeWithContentDescription("Next page").performClick()
        rule.onNodeWithText("Sunday").performClick()
        assertEquals(DayOfWeek.SUNDAY, CalendarApp.prefs.now.firstDay())
        assertTrue(left("Sunday") < left("Monday"))
    }

    @Test fun theHomeAreaFoundOfflineIsKept() {
        show { HomeAreaScreen(Nav()) }
        // A lower-case fragment of the name is typed into the screen's text field.
        rule.onNode(hasSetTextAction()).performTextReplacement("berl")
        // The match does not appear at once, so the test polls for up to 5000 ms for a Berlin
        // node.
        rule.waitUntil(5000) { rule.onAllNodes(hasText("Berlin")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Berlin").performClick()
        assertEquals("Berlin", CalendarApp.prefs.now.homeName)
        // Besides the name, a latitude within 0.01 of 52.5 has to be stored.
        assertEquals(52.5, CalendarApp.prefs.now.homeLat, 0.01)
    }

    /** The titles on [on] in every calendar. */
    private fun titles(on: LocalDate) = CalendarApp.phone.occurrences(on, on, CalendarApp.phone.calendars().map { it.id }.toSet()).map { it.title }

    @Test fun birthdaysOnMakeAYearlyEventForEachContactAndOffRemoveIt() {
        // Raw contact 7 gets two data rows: a structured name Ann and a birthday event on 16 May,
        // the same month and day as day.
        for ((mime, value) in listOf(StructuredName.CONTENT_ITEM_TYPE to "Ann", Event.CONTENT_ITEM_TYPE to "1990-05-16")) {
            app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.Data.RAW_CONTACT_ID, 7); put(ContactsContract.Data.MIMETYPE, mime)
                put(ContactsContract.Data.DATA1, value); put(Event.TYPE, Event.TYPE_BIRTHDAY)
            })
        }
        show { BirthdaysScreen(Nav()) }
        val switch = rule.onNode(hasText("Birthdays") and hasClickAction())
        switch.performClick()
        // Turning birthdays on has to create a yearly event, so the test waits for Ann a year
        // after day and then checks day itself.
        rule.waitUntil(5000) { titles(day.plusYears(1)) == listOf("Ann") }
        assertEquals(listOf("Ann"), titles(day))
        switch.performClick()
        // Turning them off has to remove the birthdays calendar entirely, after which day has no
        // titles in any calendar.
        rule.waitUntil(5000) { birthdaysCalendar(app) == null }
        assertEquals(emptyList<String>(), titles(day))
    }
}
