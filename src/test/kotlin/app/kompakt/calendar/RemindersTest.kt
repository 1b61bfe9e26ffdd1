/*
 * Robolectric tests that follow one reminder from its planned alarm to the alert screen. setUp
 * moves the clock to an hour before a saved event and adds an alert row for its 15-minute
 * reminder; ring() runs Planner, fires the alarm at the reminder time, waits for the alert to show
 * and opens AlertActivity from the notification. The two tests then press Snooze or OK and check
 * the next alarm, the row's state, Alerts.showing and notification 7.
 */
package app.kompakt.calendar

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ContentUris
import android.content.ContentValues
import android.os.Looper
import android.os.SystemClock
import android.provider.CalendarContract
import android.provider.CalendarContract.CalendarAlerts
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.kompakt.calendar.store.Draft
import app.kompakt.calendar.store.PhoneTest
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowSystemClock
import stubs.provider.CalendarProvider

/** The app's own classes read the clock through Robolectric here, so the test can move it. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.kompakt.calendar"])
class RemindersTest {
    /**
     * An empty rule, since ring() launches AlertActivity itself; the rule still finds that
     * activity's compose content.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val alarms by lazy { shadowOf(app.getSystemService(AlarmManager::class.java)) }
    private val notes by lazy { shadowOf(app.getSystemService(NotificationManager::class.java)) }
    private val start = LocalDateTime.of(2025, 3, 3, 10, 0)
    /**
     * Epoch milliseconds of the event's start in the JVM default zone; every expected time below
     * is an offset from it.
     */
    private val begin = start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private var alert = 0L

    /** At 9:00 the dentist at 10:00 with a 15-minute reminder is saved. */
    @Before fun setUp() {
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // Advancing by the gap between now and one hour before begin leaves the clock exactly at
        // 9:00.
        ShadowSystemClock.advanceBy(Duration.ofMillis(begin - 60 * MINUTE - SystemClock.uptimeMillis()))
        // Each test starts with no due alerts.
        Alerts.due.value = emptyList()
        val cal = PhoneTest.localCalendar(app.contentResolver)
        // listOf(15) is the single reminder, in minutes before the start; the !! fails setUp if
        // the insert returns no id.
        val id = CalendarApp.phone.insert(Draft("Dentist", start, start.plusHours(1), false, "", "", null, listOf(15), cal, ZoneId.systemDefault()))!!
        // The system provider keeps an alert row for each reminder it schedules; the stand-in makes none itself.
        val row = ContentValues().apply {
            put(CalendarAlerts.EVENT_ID, id); put(CalendarAlerts.BEGIN, begin); put(CalendarAlerts.END, begin + 60 * MINUTE)
            // The row matches the event: begin, end an hour later, and an alarm at begin minus 15
            // minutes, 9:45.
            put(CalendarAlerts.ALARM_TIME, begin - 15 * MINUTE); put(CalendarAlerts.MINUTES, 15)
        }
        alert = ContentUris.parseId(app.contentResolver.insert(CalendarAlerts.CONTENT_URI, row)!!)
    }

    /**
     * Reads the STATE column of the one alert row made in setUp.
     */
    private fun state() = app.contentResolver.query(ContentUris.withAppendedId(CalendarAlerts.CONTENT_URI, alert),
        arrayOf(CalendarAlerts.STATE), null, null, null)!!.use { it.moveToFirst(); it.getInt(0) }

    /** The planner arms the reminder; at 9:45 its broadcast rings it. Opens what the notification opens. */
    private fun ring() {
        Planner.run(app, keepWatching = true)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(begin - 15 * MINUTE, alarm.triggerAtTime)
        // From 9:00 forward 45 minutes puts the clock at the alarm's trigger time when it fires.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(45))
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        // PlanReceiver plans on a thread of its own; the lock is free once that run is over.
        runBlocking { withTimeout(10_000) { Alerts.showing.first { it.isNotEmpty() } } }
        // The empty block only takes and releases the lock, so the state read below sees the row
        // as the planning run left it.
        synchronized(Planner) {}
        assertEquals(CalendarAlerts.STATE_FIRED, state())
        // The intent held inside the full-screen PendingIntent is what the notification would
        // open.
        val open = shadowOf(notes.getNotification(7).fullScreenIntent).savedIntent
        assertEquals(AlertActivity::class.java.name, open.component!!.className)
        // AlertActivity comes up with the ringing alert, whose Snooze and OK buttons the tests
        // press.
        ActivityScenario.launch<AlertActivity>(open)
    }

    @Test fun snoozeRingsAgainFiveMinutesLater() {
        ring()
        rule.onNodeWithText("Snooze").performClick()
        assertNull(notes.getNotification(7))
        val snooze = alarms.peekNextScheduledAlarm()!!
        // five minutes from the tap, a few frames after 9:45: to the second
        assertEquals((begin - 10 * MINUTE) / 1000, snooze.triggerAtTime / 1000)
        alarms.fireAlarm(snooze)
        shadowOf(Looper.getMainLooper()).idle()
        // The snooze alarm brings back the same single alert.
        assertEquals(listOf("Dentist"), Alerts.showing.value.map { it.title })
        assertNotNull(notes.getNotification(7))
    }

    @Test fun okDismissesTheAlert() {
        ring()
        rule.onNodeWithText("OK").performClick()
        // OK marks the alert row dismissed, empties the showing list and removes the notification.
        assertEquals(CalendarAlerts.STATE_DISMISSED, state())
        assertEquals(emptyList<Alerts.Due>(), Alerts.showing.value)
        assertNull(notes.getNotification(7))
    }

    /**
     * One minute in milliseconds, the unit of every alarm time here.
     */
    private companion object { const val MINUTE = 60_000L }
}
