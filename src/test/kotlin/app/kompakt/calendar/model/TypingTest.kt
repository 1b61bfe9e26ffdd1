/*
 * Checks that a typed line read through Editing yields the draft's title, start and end, and the
 * recurrence rule. It also checks that the reading marks the parts it understood and sets or drops
 * a reminder. Each case builds a fresh Editing around an empty one-hour draft and reads the text
 * against a fixed now, so words such as tomorrow resolve the same on every run.
 */
package app.kompakt.calendar.model

import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Draft
import app.kompakt.calendar.store.Settings
import app.kompakt.calendar.ui.Editing
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** A typed line read by Editing through Phrases, as the editor reads it. */
class TypingTest {
    // Tuesday, 10 March 2026, 09:00; weeks start on Monday.
    private val now = LocalDateTime.of(2026, 3, 10, 9, 0)
    private val settings = Settings(1, 15, -1, 1, emptySet(), false, "", Double.NaN, Double.NaN, true, false, true, false, false, -1)
    private val cals = listOf(Cal(1, "Home", "me", "LOCAL", 700, 0, null, true))

    /**
     * A new Editing per call keeps one reading from leaking into the next, and apply returns the
     * Editing after read has filled its draft.
     */
    private fun read(text: String) = Editing(
        null, null, Draft("", now, now.plusHours(1), false, "", "", null, emptyList(), 1, ZoneId.of("UTC")),
        true, null, null,
    ).apply { read(text, now, settings, cals) }

    private fun assertPlan(text: String, title: String, start: String, end: String, rule: String?) {
        val editing = read(text)
        assertEquals(title, editing.draft.title)
        assertEquals(LocalDateTime.parse(start), editing.draft.start)
        assertEquals(LocalDateTime.parse(end), editing.draft.end)
        assertEquals(rule, editing.rule)
    }

    @Test
    fun typedLinesArePlanned() {
        // Tomorrow from Tuesday 10 March is the 11th, and with no length given the event lasts one
        // hour, so it runs from 13:00 to 14:00.
        assertPlan("Lunch with Ana tomorrow at 1pm", "Lunch with Ana", "2026-03-11T13:00", "2026-03-11T14:00", null)
        // Next Tuesday from Tuesday the 10th is the 17th, and 9:30 plus 45 minutes ends at 10:15.
        assertPlan("Dentist next Tuesday 9:30 for 45 minutes", "Dentist", "2026-03-17T09:30", "2026-03-17T10:15", null)
        // The first Monday after now is the 16th, and "every Monday" becomes a weekly rule on that
        // weekday.
        assertPlan("Team call every Monday at 10", "Team call", "2026-03-16T10:00", "2026-03-16T11:00", "FREQ=WEEKLY;BYDAY=MO")
    }

    @Test
    fun readingMarksWhatItUnderstood() {
        val editing = read("Lunch with Ana tomorrow at 1pm")
        // Only three kinds are expected, in the order the marks list holds them.
        assertEquals(listOf(Kind.People, Kind.Date, Kind.Time), editing.marks.map { it.kind })
        assertEquals(15, editing.draft.reminders.single())
        // The line without a reminder phrase gets 15 minutes, while "no reminder" leaves the list
        // empty, so firstOrNull gives null.
        assertNull(read("Dinner at 7 no reminder").draft.reminders.firstOrNull())
    }
}
