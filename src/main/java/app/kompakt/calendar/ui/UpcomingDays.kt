/*
 * Builds a year-long agenda. On the IO dispatcher it loads occurrences for shown calendars from
 * today to 365 days ahead, then groups them under days in ascending date order. The result is
 * published into `days` as a list of (day, occurrences) pairs.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.MutableState

import app.kompakt.calendar.phone
import app.kompakt.calendar.store.Occurrence
import app.kompakt.calendar.store.Settings

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadUpcomingDays(
    today: LocalDate,
    settings: MutableState<Settings>,
    days: MutableState<List<Pair<LocalDate, List<Occurrence>>>>,
) {
    days.value = withContext(Dispatchers.IO) {
        val calendars = phone.calendars()
        val kept = phone
        val shown = shown(calendars, settings.value)
        val occurrences = kept.occurrences(today, today.plusDays(365), shown)
        val byDay =
            sortedMapOf<LocalDate, MutableList<Occurrence>>().apply { put(today, mutableListOf()) }
        for (o in occurrences) {
            // Events already running are listed under today
            val d = maxOf(o.startDay, today)
            // An occurrence is added only if covers accepts its bucket day. An event that started
            // yesterday is filed under today, but only when it covers today.
            if (o.covers(d)) byDay.getOrPut(d) { mutableListOf() }.add(o)
        }
        // The sorted map keeps the days ascending, and each bucket is copied into a read-only
        // list.
        byDay.map { (d, list) -> d to list.toList() }
    }
}
