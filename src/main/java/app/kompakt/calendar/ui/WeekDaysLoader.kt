/*
 * Fetches the occurrences for the seven days from start through start plus six in one call,
 * limited to the calendars shown under settings. It then splits them into one date and list pair
 * per day. The work runs on the IO dispatcher, and days is replaced in one assignment when it
 * finishes.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.MutableState

import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.store.Occurrence
import app.kompakt.calendar.store.Settings

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the week's occurrences on the IO dispatcher, grouped by day. */
suspend fun loadWeekDays(
    start: LocalDate, settings: Settings,
    days: MutableState<List<Pair<LocalDate, List<Occurrence>>>>,
) {
    days.value = withContext(Dispatchers.IO) {
        val shown = shown(CalendarApp.phone.calendars(), settings)
        val to = start.plusDays(6)
        val occurrences = CalendarApp.phone.occurrences(start, to, shown)
        (0L..6L).map { offset ->
            val date = start.plusDays(offset)
            date to occurrences.filter { covers(it, date) }
        }
    }
}
