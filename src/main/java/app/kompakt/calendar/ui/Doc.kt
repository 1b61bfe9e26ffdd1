package app.kompakt.calendar.ui

import android.accounts.Account
import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.R
import app.kompakt.calendar.many
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.of
import app.kompakt.calendar.store.Cal
import java.time.LocalDate
import java.time.LocalTime

/** A text guide made of structured blocks: headings, paragraphs, bullets and notes. */
internal object Doc {
    /**
     * Sealed, so a when over the four block kinds needs no else branch.
     */
    sealed class Block {
        abstract val text: String
        data class Heading(override val text: String) : Block()
        data class Para(override val text: String) : Block()
        data class Bullet(override val text: String) : Block()
        data class Note(override val text: String) : Block()
    }

    /** The accounts of the calendars other apps keep, each once (for syncAll and the accounts count). */
    fun others(calendars: List<Cal>): List<Account> =
        calendars.filterNot { it.ours }.map { Account(it.account, it.type) }.distinct()

    /**
     * A reminder in words. An all-day event starts at midnight, so one that is not whole days
     * before it fires on an earlier day at a time: 900 minutes is the day before at 9:00.
     */
    fun reminderWords(minutes: Int, allDay: Boolean): String {
        if (!allDay || minutes <= 0 || minutes % 1440 == 0) return Words.reminder(minutes)
        val days = minutes / 1440 + 1
        val at = LocalTime.MIDNIGHT.minusMinutes(minutes % 1440L)
        return of(R.string.reminder_when, many(R.plurals.reminder_days_before, days, days), Words.time(at, DateFormat.is24HourFormat(CalendarApp.instance)))
    }

    /** The Upcoming and Week tabs; a tab takes the place of the screen on top. */
    @Composable
    fun UpcomingTabs(nav: Nav, week: Boolean) =
        Tabs(listOf(stringResource(R.string.upcoming), stringResource(R.string.week)), if (week) 1 else 0) {
            val today = LocalDate.now()
            val first = CalendarApp.prefs.now.firstDay()
            // The week tab opens the current week, back to its first day.
            nav.stack[nav.stack.lastIndex] = if (it == 0) Screen.Upcoming else Screen.Week(today.minusDays(((today.dayOfWeek.value - first.value + 7) % 7).toLong()))
        }
}
