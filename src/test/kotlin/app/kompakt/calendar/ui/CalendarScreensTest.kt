/*
 * Checks the month, months, week, upcoming and search screens against events written into a
 * calendar provider. localCalendar registers the provider and adds one local calendar with nothing
 * hidden. event inserts hour-long events the way the app does. Each test builds a Nav, opens one
 * screen through show, and checks the text and content descriptions the screen exposes. It also
 * checks where Nav ends up after taps and swipes.
 */
package app.kompakt.calendar.ui

import android.content.ContentUris
import android.content.ContentValues
import android.os.Looper
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.store.Draft
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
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

/** A LOCAL calendar in a fresh provider stand-in, with nothing hidden; returns its id. */
fun localCalendar(): Long {
    // Registers the provider class under the calendar authority, so the app's resolver calls reach
    // it.
    Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
    // Clearing hidden makes sure the new calendar's events are listed; the upcoming test later
    // hides it by putting its id in this set.
    CalendarApp.prefs.update { it.copy(hidden = emptySet()) }
    // Calendar rows are inserted as a sync adapter, with the account name and type as query
    // parameters, as CalendarContract requires for writing to Calendars.
    val uri = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(Calendars.ACCOUNT_NAME, "phone").appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build()
    val values = ContentValues().apply { put(Calendars.CALENDAR_DISPLAY_NAME, "Home") }
    // The new row's id is read from the end of the returned URI; a null insert fails the test
    // through !!.
    return ContentUris.parseId(RuntimeEnvironment.getApplication().contentResolver.insert(uri, values)!!)
}

/** An hour-long event added as the app adds one; returns its id. */
fun event(cal: Long, title: String, start: LocalDateTime, rrule: String? = null, location: String = "", reminders: List<Int> = emptyList()) =
    CalendarApp.phone.insert(Draft(title, start, start.plusHours(1), false, location, "", rrule, reminders, cal, ZoneId.systemDefault()))!!

@RunWith(RobolectricTestRunner::class)
class CalendarScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val today = LocalDate.now()
    /**
     * Set in setUp to the id of the calendar created for each test.
     */
    private var cal = 0L

    @Before
    fun setUp() { cal = localCalendar() }

    /** An agenda row, which speaks its title, time and place as one. */
    private fun row(title: String) = rule.onNode(hasContentDescription(title, substring = true))

    @Test
    fun monthShowsTheChosenDaysEventsMarksItsDaysAndSwipesToTheNext() {
        val month = YearMonth.from(today)
        // Uses the 15th, or the 16th when today is the 15th, so Dentist falls on a different day
        // of this month than today; for example, if today is the 3rd, the event is on the 15th.
        val other = month.atDay(if (today.dayOfMonth == 15) 16 else 15)
        val next = month.plusMonths(1)
        event(cal, "Dentist", other.atTime(10, 0))
        event(cal, "Lunch", next.atDay(1).atTime(12, 0))
        val nav = Nav()
        show { MonthScreen(nav) }
        rule.onNodeWithText(Words.month(today, today)).assertExists()
        // Today's agenda comes first, and Dentist is not on it.
        row("Dentist").assertDoesNotExist()
        // The day cell is found by its spoken date plus its event count, which also checks that
        // the day is marked as having one event.
        rule.onNodeWithContentDescription("${Words.long(other, today)}, 1 event").performClick()
        assertEquals(other, nav.day)
        row("Dentist").assertExists()
        // The grid is found by the custom accessibility action labelled "Next month", which only
        // the grid carries.
        val grid = SemanticsMatcher("month grid") { n -> n.config.getOrNull(SemanticsActions.CustomActions).orEmpty().any { it.label == "Next month" } }
        // Swiping left moves to the next month and selects its first day, where Lunch was put.
        rule.onNode(grid).performTouchInput { swipeLeft() }
        assertEquals(next.atDay(1), nav.day)
        rule.onNodeWithText(Words.month(next.atDay(1), today)).assertExists()
        row("Lunch").assertExists()
    }

    @Test
    fun monthsPicksAMonth() {
        val nav = Nav().apply { open(Screen.Months) }
        show { MonthsScreen(nav) }
        val target = YearMonth.from(today).plusMonths(1)
        rule.onNodeWithText(Words.month(target.atDay(1), target.atDay(1))).performClick()
        assertEquals(target.atDay(1), nav.day)
        assertEquals(Screen.Month, nav.top)
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    fun weekShowsSevenDaysAndMovesAWeekAtATime() {
        // next skips today even when today is a Monday, so start is always a Monday in the coming
        // week and Gym falls on its Thursday.
        val start = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        event(cal, "Gym", start.plusDays(3).atTime(18, 0))
        val nav = Nav().apply { open(Screen.Week(start)) }
        show { WeekScreen(nav, (nav.top as Screen.Week).start) }
        // The week's events load after the first frame, so the test polls for Gym for up to 5
        // seconds before checking the day headers.
        rule.waitUntil(5000) { rule.onAllNodes(hasContentDescription("Gym", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Days 0 to 6 must all have headers; day 7 must not, so exactly seven days are shown.
        for (i in 0..6) rule.onNodeWithText(Words.day(start.plusDays(i.toLong()), today)).assertExists()
        rule.onNodeWithText(Words.day(start.plusDays(7), today)).assertDoesNotExist()
        rule.onNodeWithContentDescription("Next week").performClick()
        // The stack still holds two entries, so Next week replaces the Week entry instead of
        // pushing another one.
        assertEquals(listOf(Screen.Month, Screen.Week(start.plusWeeks(1))), nav.stack.toList())
        // start plus 13 days is the Sunday of the following week, so its header shows that the new
        // week has been drawn.
        rule.waitUntil(5000) { rule.onAllNodes(hasText(Words.day(start.plusDays(13), today))).fetchSemanticsNodes().isNotEmpty() }
        // Gym was in the first week only, so it must be gone.
        row("Gym").assertDoesNotExist()
    }

    @Test
    fun upcomingListsTheComingDaysLeavesHiddenCalendarsOutAndFollowsChanges() {
        event(cal, "Haircut", today.plusDays(1).atTime(9, 0))
        event(cal, "Concert", today.plusDays(3).atTime(20, 0))
        val nav = Nav().apply { open(Screen.Upcoming) }
        show { UpcomingScreen(nav) }
        // Today has no events, so the list starts with the "Nothing today" line.
        rule.onNodeWithText("Nothing today").assertExists()
        rule.onNodeWithText("Tomorrow").assertExists()
        row("Haircut").assertExists()
        // Three days ahead is labelled by its date from Words.day, not by a word like Tomorrow.
        rule.onNodeWithText(Words.day(today.plusDays(3), today)).assertExists()
        row("Concert").assertExists()
        // A new event shows once the provider's change reaches the app.
        event(cal, "Walk", today.plusDays(2).atTime(7, 0))
        // Advancing the main looper by a second lets the provider's change notice reach the screen
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        row("Walk").assertExists()
        // Hiding the only calendar removes its events and also the Tomorrow header, since that day
        // has nothing left.
        CalendarApp.prefs.update { it.copy(hidden = setOf(cal)) }
        row("Haircut").assertDoesNotExist()
        rule.onNodeWithText("Tomorrow").assertDoesNotExist()
    }

    @Test
    fun searchFindsAnEventByAWordOfItsTitleAndNothingForAnother() {
        event(cal, "Piano lesson", today.plusDays(2).atTime(16, 0))
        val nav = Nav().apply { open(Screen.Search) }
        show { SearchScreen(nav) }
        // Lower-case input still finds "Piano lesson", so the match does not depend on letter
        // case.
        rule.onNode(hasSetTextAction()).performTextInput("piano")
        rule.onNodeWithText("Piano lesson").assertExists()
        // Replacement swaps out the whole query, so "piano" is no longer part of it.
        rule.onNode(hasSetTextAction()).performTextReplacement("violin")
        rule.onNodeWithText("Nothing found").assertExists()
        rule.onNodeWithText("Piano lesson").assertDoesNotExist()
    }
}
