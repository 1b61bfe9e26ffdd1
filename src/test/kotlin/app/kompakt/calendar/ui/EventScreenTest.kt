/*
 * Tests the event screen on one occurrence of a repeating event. setUp writes a weekly series of
 * five Mondays with a place and a reminder. Each test opens the nth occurrence through Nav, then
 * checks the details shown, editing a single occurrence, or deleting one occurrence or the whole
 * series. Results are read back from CalendarApp.phone by listing the series' begin times over
 * five weeks.
 */
package app.kompakt.calendar.ui

import android.text.format.DateFormat
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.model.Words
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val today = LocalDate.now()
    /**
     * next skips today even when it is a Monday, so every occurrence lies in the future.
     */
    private val monday = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
    private var cal = 0L
    private var id = 0L
    private val nav = Nav()

    /** A weekly choir practice, five Mondays from next Monday at 19:00, with a reminder. */
    @Before
    fun setUp() {
        cal = localCalendar()
        // COUNT=5 limits the weekly rule to five occurrences, and 15 is the reminder in minutes.
        id = event(cal, "Choir", monday.atTime(19, 0), "FREQ=WEEKLY;COUNT=5", "Town hall", listOf(15))
    }

    /**
     * The five-week window from monday covers all five occurrences, so an untouched series gives
     * five begins.
     */
    private fun begins() = CalendarApp.phone.occurrences(monday, monday.plusWeeks(5), setOf(cal)).map { it.begin }

    /** Opens the occurrence of the [n]th Monday. */
    private fun open(n: Int) {
        // n counts from 0, so open(1) is the second Monday.
        val o = CalendarApp.phone.occurrences(monday, monday.plusWeeks(5), setOf(cal))[n]
        nav.open(Screen.Event(o.eventId, o.begin, o.end))
        // Nav's stack starts with the Month entry, so the pushed Event screen sits at index 1.
        show { EventScreen(nav, nav.stack[1] as Screen.Event) }
    }

    @Test
    fun showsTheTimePlaceRepeatAndRemindersAndEditsThisOccurrence() {
        open(1)
        val h24 = DateFormat.is24HourFormat(RuntimeEnvironment.getApplication())
        rule.onNodeWithText(Words.day(monday.plusWeeks(1), today), substring = true).assertExists()
        rule.onNodeWithText(Words.range(LocalTime.of(19, 0), LocalTime.of(20, 0), h24), substring = true).assertExists()
        rule.onNodeWithText("Town hall").assertExists()
        rule.onNodeWithText("Weekly, 5 times").assertExists()
        rule.onNodeWithText("15 minutes before").assertExists()
        rule.onNodeWithContentDescription("Edit event").performClick()
        rule.onNodeWithText("Only this one").performClick()
        assertEquals(Screen.Edit, nav.top)
        // "Only this one" makes the edit about the second occurrence, so the editor keeps that
        // occurrence's begin.
        assertEquals(begins()[1], nav.editing!!.instanceBegin)
        assertEquals("Choir", nav.editing!!.draft.title)
    }

    @Test
    fun deletesOneOccurrenceOfARepeatingEvent() {
        val all = begins()
        open(2)
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Only this one").performClick()
        // Only the third begin is gone; the other four stay in order.
        assertEquals(all - all[2], begins())
        assertEquals(Screen.Month, nav.top)
        assertEquals("Deleted", nav.told?.message)
    }

    @Test
    fun deletesTheWholeSeries() {
        open(0)
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("All of them").performClick()
        assertEquals(emptyList<Long>(), begins())
        // Deleting all of them removes the event row itself, so its detail is null.
        assertNull(CalendarApp.phone.detail(id))
        assertEquals(Screen.Month, nav.top)
    }
}
