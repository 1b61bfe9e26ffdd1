/*
 * Shows a reminder screen over the lock screen for the calendar alerts in Alerts.showing, laying
 * out one alert centred or several as pages, with Snooze and OK buttons. Snooze serialises
 * Alerts.due to JSON in the "snoozed" preferences and sets a wake-up alarm that broadcasts to
 * SnoozeReceiver five minutes later. OK passes the same list to Alerts.setState as dismissed. Both
 * paths clear Alerts.due, cancel notification 7 and finish the activity. The activity also
 * finishes whenever the observed list becomes empty.
 */
package app.kompakt.calendar

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import android.text.format.DateFormat
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.ui.BigButton
import app.kompakt.calendar.ui.Centered
import app.kompakt.calendar.ui.Glyph
import app.kompakt.calendar.ui.GlyphIcon
import app.kompakt.calendar.ui.Header
import app.kompakt.calendar.ui.PagedColumn
import app.kompakt.calendar.ui.Space
import com.calralin.mmd.ThemeMMD
import app.kompakt.calendar.ui.Type
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

class AlertActivity : ComponentActivity() {
    /**
     * All UI is built in setContent, so every change to Alerts.showing recomposes the screen and
     * rebuilds the finishWith closure.
     */
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // These two calls let the activity appear above the keyguard and switch the display on
        // when it starts.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        setContent {
            ThemeMMD {
                // The screen reads Alerts.showing, but the buttons act on Alerts.due, read at the
                // moment of the click.
                val due by Alerts.showing.collectAsState()
                // Once the shown list is empty, the activity closes itself and return@ThemeMMD skips
                // the rest of the layout.
                if (due.isEmpty()) { finish(); return@ThemeMMD }
                // The 24-hour setting and today's date are read again on each recomposition, so
                // they stay current while the screen is open.
                val h24 = DateFormat.is24HourFormat(this)
                val today = LocalDate.now()

                // The state argument is used only when snooze is false. Either branch ends in
                // finish().
                fun finishWith(state: Int, snooze: Boolean) {
                    if (snooze) {
                        val list = Alerts.due.value
                        // With an empty Alerts.due, snoozing stores and schedules nothing and only
                        // closes the screen.
                        if (list.isNotEmpty()) {
                            // Keep the pending reminders and bring them back in five minutes.
                            val at = 5 * 60000L + System.currentTimeMillis()
                            val json = JSONArray(list.map { d ->
                                JSONObject().put("e", d.eventId).put("b", d.begin)
                                    .put("n", d.end).put("t", d.title)
                                    .put("l", d.location ?: "").put("a", d.allDay)
                            })
                            // The JSON overwrites any earlier snoozed list, and apply() writes it
                            // asynchronously.
                            getSharedPreferences("snoozed", Context.MODE_PRIVATE).edit()
                                .putString("list", json.toString()).apply()
                            // A fixed request code with FLAG_UPDATE_CURRENT produces a matching
                            // PendingIntent each time, so a second snooze replaces the earlier
                            // alarm instead of adding another.
                            val pi = PendingIntent.getBroadcast(
                                this, 2, Intent(this, SnoozeReceiver::class.java),
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                            )
                            val am = getSystemService(AlarmManager::class.java)
                            // If the exact-alarm permission is not granted, the inexact while-idle
                            // alarm is used instead. Any exception from AlarmManager is swallowed,
                            // and the list is still cleared below.
                            runCatching {
                                if (am.canScheduleExactAlarms()) {
                                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                                } else {
                                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                                }
                            }
                            Alerts.due.value = emptyList()
                            runCatching {
                                val nm = getSystemService(NotificationManager::class.java)
                                nm.cancel(7)
                            }
                        }
                    } else {
                        // The dismiss path records the state for every alert in Alerts.due, not
                        // only the one on the visible page.
                        Alerts.setState(this, Alerts.due.value, state)
                        Alerts.due.value = emptyList()
                        runCatching {
                            val nm = getSystemService(NotificationManager::class.java)
                            nm.cancel(7)
                        }
                    }
                    finish()
                }

                Column(
                    modifier = Modifier.fillMaxSize().background(Color.White).imePadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Header(stringResource(R.string.reminder))

                    // One alert gets a centred card with an icon. Any other count is shown as
                    // pages, one per alert.
                    if (due.size == 1) {
                        Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
                            val d = due.first()
                            Centered(
                                d.title.ifBlank { stringResource(R.string.no_title) },
                                arrayOf(
                                    whenText(d, today, h24),
                                    d.location?.takeIf { it.isNotBlank() },
                                ).filterNotNull(),
                            ) { GlyphIcon(Glyph.Calendar, 64.dp, Color.Black) }
                        }
                    } else {
                        PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
                            for (d in due) item {
                                Column(
                                    modifier = Modifier.fillMaxWidth()
                                        .padding(start = Space.Margin, top = 20.dp, end = Space.Margin, bottom = 8.dp),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    Text(
                                        d.title.ifBlank { stringResource(R.string.no_title) },
                                        modifier = Modifier.semantics { heading() },
                                        fontSize = Type.Title,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.titleLarge,
                                    )
                                    Text(
                                        whenText(d, today, h24),
                                        modifier = Modifier.padding(top = 8.dp),
                                        fontSize = Type.Label,
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                    // Only a null location is skipped here. A blank string still
                                    // produces a Text.
                                    d.location?.let {
                                        Text(
                                            it,
                                            modifier = Modifier.padding(top = 4.dp),
                                            fontSize = Type.Small,
                                            style = MaterialTheme.typography.bodyLarge,
                                        )
                                    }
                                }
                            }
                        }
                    }

                    Column(
                        modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // The 0 has no effect, because the snooze branch never reads state.
                        BigButton(stringResource(R.string.snooze)) { finishWith(0, true) }
                        BigButton(stringResource(R.string.ok), true) { finishWith(CalendarContract.CalendarAlerts.STATE_DISMISSED, false) }
                    }
                }
            }
        }
    }

    /**
     * Builds the time line for an alert. All-day alerts show only a day; timed alerts show a day
     * and a begin–end range in the device zone.
     */
    private fun whenText(d: Alerts.Due, today: LocalDate, h24: Boolean): String {
        if (d.allDay) {
            // All-day begins are read in UTC, as CalendarContract stores them as UTC midnight. For
            // example, begin = 0 gives 1970-01-01, while a UTC−5 zone would shift it to
            // 1969-12-31.
            val day = LocalDateTime.ofInstant(Instant.ofEpochMilli(d.begin), ZoneOffset.UTC).toLocalDate()
            return of(R.string.reminder_when_all_day, Words.day(day, today))
        }
        val zone = ZoneId.systemDefault()
        // Only the day of the begin time is passed to Words.day. An end on a later date
        // contributes only its clock time to Words.range.
        val begin = LocalDateTime.ofInstant(Instant.ofEpochMilli(d.begin), zone)
        val end = LocalDateTime.ofInstant(Instant.ofEpochMilli(d.end), zone)
        return of(R.string.reminder_when, Words.day(begin.toLocalDate(), today), Words.range(begin.toLocalTime(), end.toLocalTime(), h24))
    }
}
