/*
 * Runs against a stub calendar provider under Robolectric to check that an event inserted through
 * CalendarApp.phone reads back as a day's occurrence and as its detail. It also checks that a date
 * removed by EXDATE drops out of a weekly series. Before each test the provider is registered and
 * a local calendar is created. Each draft starts Monday 3 March 2025 at 10:00 for one hour in the
 * system zone.
 */
package app.kompakt.calendar.store

import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import app.kompakt.calendar.CalendarApp
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.provider.CalendarProvider

@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver
    /**
     * This is a getter, so each use reads CalendarApp.phone as it is at that moment.
     */
    private val phone get() = CalendarApp.phone
    private val zone = ZoneId.systemDefault()
    private val monday = LocalDate.of(2025, 3, 3)
    private var cal = 0L

    @Before fun setUp() {
        // The provider must be registered first, because localCalendar inserts through the
        // resolver under this authority.
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        cal = localCalendar(resolver)
    }

    /**
     * Every draft runs from 10:00 to 11:00 in "Room 4" with a 15-minute reminder, in the calendar
     * made by setUp.
     */
    private fun draft(title: String, rrule: String? = null) =
        Draft(title, monday.atTime(10, 0), monday.atTime(11, 0), false, "Room 4", "", rrule, listOf(15), cal, zone)

    @Test fun eventWithAReminderReadsBackAsItsDaysOccurrenceAndDetail() {
        val id = phone.insert(draft("Dentist"))!!
        val seen = phone.occurrences(monday, monday, setOf(cal)).single()
        // 600 and 660 are 10:00 and 11:00 as minutes from midnight.
        assertEquals(listOf(id, "Dentist", "Room 4", 600, 660), listOf(seen.eventId, seen.title, seen.location, seen.startMinute, seen.endMinute))
        val detail = phone.detail(id)!!
        // The detail's start and end must equal the occurrence's begin and end.
        assertEquals(listOf("Dentist", listOf(15), seen.begin, seen.end), listOf(detail.title, detail.reminders, detail.start, detail.end))
    }

    @Test fun weeklyEventLeavesOutTheDayItsExdateRemoves() {
        val id = phone.insert(draft("Standup", "FREQ=WEEKLY;COUNT=4"))!!
        // The second Monday removed, as a sync writes it.
        val second = monday.plusWeeks(1).atTime(10, 0).atZone(zone).withZoneSameInstant(ZoneOffset.UTC)
        val exdate = ContentValues().apply { put(Events.EXDATE, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").format(second)) }
        // The update goes straight through the resolver, not through phone, as a sync would write
        // it.
        resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, id), exdate, null, null)
        // COUNT=4 gives the Mondays at weeks 0 to 3, and a five-week range covers them all, so
        // removing week 1 leaves weeks 0, 2 and 3.
        val days = phone.occurrences(monday, monday.plusWeeks(5), setOf(cal)).map { it.startDay }
        assertEquals(listOf(monday, monday.plusWeeks(2), monday.plusWeeks(3)), days)
    }

    companion object {
        /** A calendar on the device, added as its account's sync adapter adds it. */
        fun localCalendar(resolver: android.content.ContentResolver): Long {
            // CalendarContract requires the CALLER_IS_SYNCADAPTER flag and the account name and
            // type as query parameters when a calendar is inserted as a sync adapter.
            val uri = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "me").appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build()
            val values = ContentValues().apply {
                put(Calendars.CALENDAR_DISPLAY_NAME, "Home"); put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER); put(Calendars.SYNC_EVENTS, 1)
            }
            // parseId reads the new calendar's row id from the URI that insert returns.
            return ContentUris.parseId(resolver.insert(uri, values)!!)
        }
    }
}
