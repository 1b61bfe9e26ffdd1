/*
 * Tests the reading of an iCalendar resource holding three events, and covers three cases: the
 * file read into event rows, each event group written back and read again unchanged, and the
 * refusal of text without events or without a calendar. The fixture is loaded once per test
 * instance from the test classpath. Berlin is passed as the fallback zone to every read.
 */
package app.kompakt.calendar.model

import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CalendarFileTest {
    private val berlin = ZoneId.of("Europe/Berlin")
    /**
     * The !! makes construction fail at once if the resource is missing from the test classpath.
     */
    private val text = javaClass.getResource("/ics/three.ics")!!.readText()
    /**
     * Turns an ISO instant such as "2026-03-10T08:00:00Z" into epoch milliseconds, the unit the
     * event rows' times are compared in.
     */
    private fun at(s: String) = Instant.parse(s).toEpochMilli()

    @Test
    fun fileIsReadIntoEventRows() {
        val file = Feed.file(text, berlin)
        // The destructuring relies on file.events holding the call, the dentist and the holiday in
        // that order.
        val (call, dentist, holiday) = file.events
        assertEquals(3, file.events.size)

        assertEquals("Dentist", dentist.master.title)
        assertEquals("Main St 1, Berlin", dentist.master.location)
        // 08:00Z is 09:00 in Berlin in March, when Berlin is at UTC+1.
        assertEquals(at("2026-03-10T08:00:00Z"), dentist.master.start)
        assertEquals(at("2026-03-10T09:30:00Z"), dentist.master.end)
        assertEquals("Europe/Berlin", dentist.master.zone)

        assertTrue(holiday.master.allDay)
        assertEquals(at("2026-03-12T00:00:00Z"), holiday.master.start)
        // The all-day holiday on the 12th is held as UTC midnights, ending at the start of the
        // 13th.
        assertEquals(at("2026-03-13T00:00:00Z"), holiday.master.endMillis)

        assertEquals("FREQ=WEEKLY;BYDAY=MO;COUNT=5", call.master.rrule)
        assertEquals("20260309T090000Z", call.master.exdate)
        assertEquals("P3600S", call.master.duration)
        assertEquals(listOf(15), call.master.reminders)
        // single() fails unless the recurring call carries exactly one moved instance.
        val moved = call.exceptions.single()
        assertEquals(at("2026-03-16T09:00:00Z"), moved.originalInstanceTime)
        assertEquals(at("2026-03-16T13:00:00Z"), moved.start)
        assertEquals("Team call moved", moved.title)
    }

    @Test
    fun eventsWrittenBackReadTheSame() {
        val groups = Feed.split(Feed.parse(text, Int.MAX_VALUE), now = null, fallback = berlin)
        assertEquals(3, groups.size)
        for (group in groups) {
            val read = EventMap.read(group.text, berlin)!!
            val written = EventMap.write(read.master, read.exceptions, null, Instant.now(), berlin)
            // The rewritten text must read back equal to the first read, master and exceptions
            // alike.
            assertEquals(read, EventMap.read(written, berlin))
        }
        val call = groups.single { it.uid == "call@kompakt.test" }.text
        // The split-out call keeps its zone and its moved instance in its own text.
        assertTrue(call.contains("TZID:Europe/Berlin") && call.contains("RECURRENCE-ID"))
    }

    @Test
    fun fileWithoutEventsIsRefused() {
        val empty = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nEND:VCALENDAR\r\n"
        assertEquals(FeedException.Why.NoEvents, assertThrows(FeedException::class.java) { Feed.file(empty) }.why)
        // The empty calendar is well formed but has no VEVENT, while "Hello" is not a calendar at
        // all, so the two are refused for different reasons.
        assertEquals(FeedException.Why.NotCalendar, assertThrows(FeedException::class.java) { Feed.file("Hello") }.why)
    }
}
