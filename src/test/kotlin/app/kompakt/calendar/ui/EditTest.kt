/*
 * Exercises the event editor through the app's Screens: typed quick entry, the form with its day,
 * time, repeat, reminder and notes choosers, place search, editing in place, and saving without a
 * writable calendar. setUp registers the provider, grants calendar access, adds one local calendar
 * named Home and sets the editor preferences. Each test sets Nav's editing state and opens
 * Screen.Edit. save then taps Save, waits for editing to be cleared and reads the newest event
 * back through CalendarApp.phone.
 */
package app.kompakt.calendar.ui

import app.kompakt.calendar.Screens
import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.text.format.DateFormat
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.store.Detail
import app.kompakt.calendar.store.Draft
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.provider.CalendarProvider

/** The editor as the app opens it: a typed line, the form and its choosers, place search, saving. */
@RunWith(RobolectricTestRunner::class)
class EditTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val nav = Nav()
    private val today = LocalDate.now()
    /**
     * Sync-adapter URI for the "me" account; it is used to insert Home and, in the last test, to
     * make every calendar read-only.
     */
    private val calendars by lazy { Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(Calendars.ACCOUNT_NAME, "me").appendQueryParameter(Calendars.ACCOUNT_TYPE, "LOCAL").build() }

    @Before fun setUp() {
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        // Grants both calendar permissions to the application under test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        app.contentResolver.insert(calendars, ContentValues().apply { put(Calendars.CALENDAR_DISPLAY_NAME, "Home") })
        // Typing first, and places may be looked up (the question was asked).
        CalendarApp.prefs.p.edit().putBoolean("fillIn", false).putLong("askedPlaces", 1L).commit()
    }

    /** Opens the editor on [editing] the way the app does, with the choosers it opens over itself. */
    private fun open(editing: Editing = FileImport.new(null, CalendarApp.prefs.now, CalendarApp.phone.calendars())) {
        // The editing state is set before Screen.Edit is pushed; save treats a null editing as the
        // editor having closed.
        nav.editing = editing
        nav.open(Screen.Edit)
        show { Screens(nav) }
    }

    /**
     * Sends the click as a semantics action, which needs no touch position on screen, unlike
     * performClick.
     */
    private fun tap(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The quick-entry field is found by its content description "New event".
     */
    private fun type(line: String) = rule.onNodeWithContentDescription("New event").performTextInput(line)

    /** Saves, waits for the editor to close and reads back the event saved last. */
    private fun save(): Detail {
        tap("Save")
        rule.waitUntil(5000) { nav.editing == null }
        // With no sort order given, the last row the provider returns is taken as the saved event;
        // its full detail is then loaded by id.
        return app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events._ID), null, null, null)!!
            .use { it.moveToLast(); CalendarApp.phone.detail(it.getLong(0))!! }
    }

    /**
     * e.start is in epoch milliseconds and is read back in the system zone, the zone the tests
     * compare against.
     */
    private fun start(e: Detail) = LocalDateTime.ofInstant(Instant.ofEpochMilli(e.start), ZoneId.systemDefault())

    @Test fun aTypedLineIsSavedAsItWasUnderstood() {
        open()
        type("Lunch with Ana tomorrow at 1pm")
        val e = save()
        assertEquals("Lunch with Ana", e.title)
        // "tomorrow at 1pm" is expected to become 13:00 on the day after today.
        assertEquals(today.plusDays(1).atTime(13, 0), start(e))
        // 3,600,000 ms is one hour, the length expected when the typed line gives no end.
        assertEquals(3_600_000L, e.end - e.start)
        assertEquals(CalendarApp.phone.calendars().single().id, e.calendarId)
        assertEquals("Added to Home", nav.told?.message)
        // After saving, Nav's selected day moves to the event's day.
        assertEquals(today.plusDays(1), nav.day)
    }

    @Test fun theFormSetsDayTimeRepeatRemindersAndNotes() {
        // With fillIn true the editor opens on the form, which has the Title field this test types
        // into.
        CalendarApp.prefs.p.edit().putBoolean("fillIn", true).commit()
        open()
        rule.onNodeWithContentDescription("Title").performTextInput("Dentist")
        val first = nav.editing!!.draft.start.toLocalDate()
        // Picks the 15th, or the 16th when the draft starts on the 15th, so the chosen day always
        // differs from the draft's own day.
        val day = first.withDayOfMonth(if (first.dayOfMonth == 15) 16 else 15)
        tap("Day")
        rule.onNodeWithContentDescription(Words.long(day, LocalDate.now())).performSemanticsAction(SemanticsActions.OnClick)
        tap("Time")
        // The time label follows the device's 12- or 24-hour setting, so it is built with the same
        // helper the app uses.
        tap(Words.time(LocalTime.of(10, 0), DateFormat.is24HourFormat(app)))
        tap("Done")
        tap("Repeat")
        // Substring match, because the label also names the weekday.
        tap("Weekly on", substring = true)
        tap("Reminder")
        tap("None")
        tap("10 minutes before")
        // Two hours added twice is kept once.
        repeat(2) {
            tap("Add reminder")
            rule.onNodeWithContentDescription("More").performSemanticsAction(SemanticsActions.OnClick)
            tap("hours")
            tap("Add reminder")
        }
        // The second round adds the same two hours again; the list holds 10 and 120 minutes once
        // each.
        assertEquals(listOf(10, 120), nav.editing!!.draft.reminders)
        // Back leaves the reminder chooser for the form.
        rule.onNodeWithContentDescription("Back").performSemanticsAction(SemanticsActions.OnClick)
        tap("Notes")
        rule.onNode(hasSetTextAction()).performTextInput("Bring the forms")
        tap("Done")
        val e = save()
        assertEquals("Dentist", e.title)
        assertEquals(day.atTime(10, 0), start(e))
        // The stored rule is turned back into words and must repeat weekly on the chosen day's
        // weekday.
        assertEquals(Words.repeat(e.rrule, today), "Weekly on " + Words.weekday(day.dayOfWeek))
        // Sorted, so the check does not depend on the order the reminders come back in.
        assertEquals(listOf(10, 120), e.reminders.sorted())
        assertEquals("Bring the forms", e.notes)
    }

    @Test fun theAllDaySwitchGivesTheAllDayDefaultReminder() {
        CalendarApp.prefs.p.edit().putBoolean("fillIn", true).commit()
        // The all-day default reminder from the preferences should be the only reminder saved.
        CalendarApp.prefs.update { it.copy(allDayReminder = 900) }
        open()
        tap("All day")
        assertEquals(listOf(900), save().reminders)
    }

    @Test fun aPlaceFoundBySearchIsSavedAsTheLocation() {
        // Port 0 lets the script choose its port, and it prints the base address on its first
        // output line.
        val server = ProcessBuilder("python3", "stubs/places/server.py", "--port", "0").start()
        try {
            // The address is read from the script's output and handed to the app through the
            // places.url system property.
            System.setProperty("places.url", server.inputStream.bufferedReader().readLine())
            open()
            type("Coffee tomorrow at 10 at Ferry Building")
            // The list itself: the test's dispatcher finishes the lookup on the thread that fetched it.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("1 Ferry Building").fetchSemanticsNodes().isNotEmpty() }
            tap("1 Ferry Building")
            // The saved location is the chosen result's full label, not the words typed after
            // "at".
            assertEquals("Ferry Building, 1 Ferry Building, San Francisco, CA 94111", save().location)
        } finally {
            // The property is cleared and the process stopped even when an assertion fails, so
            // later tests don't reach the script.
            System.clearProperty("places.url")
            server.destroy()
        }
    }

    @Test fun anEventOpenedAgainIsChangedInPlace() {
        val at = today.plusDays(2).atTime(9, 0)
        // setUp made exactly one calendar, so single() finds Home.
        val cal = CalendarApp.phone.calendars().single().id
        val id = CalendarApp.phone.insert(Draft("Lunch", at, at.plusHours(1), false, "", "", null, emptyList(), cal, ZoneId.systemDefault()))!!
        // FileImport.of builds the editing state from the stored event, so saving updates that
        // event.
        open(FileImport.of(CalendarApp.phone.detail(id)!!))
        rule.onNodeWithContentDescription("Title").performTextClearance()
        rule.onNodeWithContentDescription("Title").performTextInput("Dinner")
        val e = save()
        // The same id and the "Saved" message show that the row was updated, not added.
        assertEquals(id, e.id)
        assertEquals("Dinner", e.title)
        assertEquals(at, start(e))
        assertEquals("Saved", nav.told?.message)
    }

    @Test fun anEmptyTitleIsSavedAsANewEventAndTheFormIsKept() {
        open()
        // Fill in switches from the typed line to the form with an empty title.
        tap("Fill in")
        // An empty title is saved as "New event".
        assertEquals("New event", save().title)
        // A new editor made afterwards has quick false, so the choice of the form carries over to
        // later editors.
        assertFalse(FileImport.new(null, CalendarApp.prefs.now, emptyList()).quick)
    }

    @Test fun withNoWritableCalendarSavingAsksToChooseOne() {
        // A null selection applies the read-only access level to every calendar, so none is
        // writable.
        app.contentResolver.update(calendars, ContentValues().apply { put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ) }, null, null)
        open()
        type("Lunch tomorrow")
        tap("Save")
        rule.onNodeWithText("Choose a calendar first.").assertExists()
        // The editor stays open, because editing is still set after the refused save.
        assertNotNull(nav.editing)
    }
}
