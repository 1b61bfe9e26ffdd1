package stubs.provider

import android.app.Application
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.ContentObserver
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import android.provider.CalendarContract.Reminders
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.JulianFields
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CalendarProviderTest {
    private val zone = ZoneId.of("Europe/Berlin")
    private lateinit var resolver: ContentResolver
    private var changes = 0

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        resolver = ApplicationProvider.getApplicationContext<Application>().contentResolver
        val observer = object : ContentObserver(null) { override fun onChange(selfChange: Boolean) { changes++ } }
        resolver.registerContentObserver(CalendarContract.CONTENT_URI, true, observer)
    }

    private fun asSync(uri: Uri) = uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(Calendars.ACCOUNT_NAME, "me").appendQueryParameter(Calendars.ACCOUNT_TYPE, "app.kompakt.calendar").build()

    /** 10:00 in Berlin on a day of March 2025. */
    private fun march(day: Int) = LocalDateTime.of(2025, 3, day, 10, 0).atZone(zone).toInstant().toEpochMilli()

    private fun julian(day: Int) = LocalDate.of(2025, 3, day).getLong(JulianFields.JULIAN_DAY).toString()

    /** A calendar and a weekly event from Monday March 3 (five times, March 10 excluded) with a 15-minute reminder. */
    private fun series(): Long {
        val work = ContentValues().apply { put(Calendars.CALENDAR_DISPLAY_NAME, "Work"); put(Calendars.SYNC_EVENTS, 1) }
        val cal = ContentUris.parseId(resolver.insert(asSync(Calendars.CONTENT_URI), work)!!)
        val results = resolver.applyBatch(CalendarContract.AUTHORITY, arrayListOf(
            ContentProviderOperation.newInsert(Events.CONTENT_URI)
                .withValue(Events.CALENDAR_ID, cal).withValue(Events.TITLE, "Standup").withValue(Events.DTSTART, march(3))
                .withValue(Events.DURATION, "P1800S").withValue(Events.EVENT_TIMEZONE, zone.id)
                .withValue(Events.RRULE, "FREQ=WEEKLY;COUNT=5").withValue(Events.EXDATE, "20250310T090000Z").build(),
            ContentProviderOperation.newInsert(Reminders.CONTENT_URI).withValueBackReference(Reminders.EVENT_ID, 0)
                .withValue(Reminders.MINUTES, 15).withValue(Reminders.METHOD, Reminders.METHOD_ALERT).build(),
        ))
        return ContentUris.parseId(results[0].uri!!)
    }

    /** (day of month, title) of March's instances, asked the way Phone.occurrences asks. */
    private fun instances(): List<Pair<Int, String>> {
        val uri = Instances.CONTENT_BY_DAY_URI.buildUpon().appendPath(julian(1)).appendPath(julian(31)).build()
        return resolver.query(
            uri, arrayOf(Instances.BEGIN, Instances.TITLE, Instances.START_DAY),
            "calendar_id IN (1) AND (${Events.STATUS} IS NULL OR ${Events.STATUS}!=${Events.STATUS_CANCELED})", null,
            "${Instances.START_DAY} ASC, ${Instances.ALL_DAY} DESC, ${Instances.BEGIN} ASC",
        )!!.use { c ->
            buildList {
                while (c.moveToNext()) {
                    val day = Instant.ofEpochMilli(c.getLong(0)).atZone(zone).dayOfMonth
                    assertEquals(julian(day), c.getString(2))
                    add(day to c.getString(1))
                }
            }
        }
    }

    /** DELETED and DIRTY of an event row, null without one. */
    private fun row(id: Long) = resolver
        .query(ContentUris.withAppendedId(Events.CONTENT_URI, id), arrayOf(Events.DELETED, Events.DIRTY), null, null, null)!!
        .use { c -> if (c.moveToFirst()) c.getInt(0) to c.getInt(1) else null }

    @Test
    fun weeklyEventWithExdateAndExceptions() {
        val id = series()
        assertEquals(listOf(3, 17, 24, 31).map { it to "Standup" }, instances())
        assertEquals(0 to 1, row(id))
        resolver.query(Reminders.CONTENT_URI, arrayOf(Reminders.MINUTES), "event_id=?", arrayOf("$id"), null)!!
            .use { it.moveToFirst(); assertEquals(15, it.getInt(0)) }

        // One occurrence moves a day later, another is cancelled through the exception URI.
        resolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.CALENDAR_ID, 1); put(Events.TITLE, "Moved"); put(Events.ORIGINAL_ID, id)
            put(Events.ORIGINAL_INSTANCE_TIME, march(17)); put(Events.EVENT_TIMEZONE, zone.id)
            put(Events.DTSTART, march(18)); put(Events.DTEND, march(18) + 1_800_000)
        })
        resolver.insert(ContentUris.withAppendedId(Events.CONTENT_EXCEPTION_URI, id), ContentValues().apply {
            put(Events.ORIGINAL_INSTANCE_TIME, march(24)); put(Events.STATUS, Events.STATUS_CANCELED)
        })
        assertEquals(listOf(3 to "Standup", 18 to "Moved", 31 to "Standup"), instances())
    }

    @Test
    fun appDeleteMarksTheEventAndSyncDeleteRemovesIt() {
        val id = series()
        changes = 0
        resolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null)
        assertEquals(1 to 1, row(id))
        assertEquals(emptyList<Pair<Int, String>>(), instances())
        assertEquals(1, changes)
        resolver.delete(asSync(ContentUris.withAppendedId(Events.CONTENT_URI, id)), null, null)
        assertEquals(null, row(id))
        resolver.query(Reminders.CONTENT_URI, null, null, null, null)!!.use { assertEquals(0, it.count) }
    }
}
