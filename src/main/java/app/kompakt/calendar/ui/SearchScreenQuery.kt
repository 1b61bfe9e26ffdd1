/*
 * Searches calendar instances for the current query text and writes the result into `found`. It
 * sets null for a blank query, an empty list when no calendars are shown, and otherwise provider
 * matches restricted to shown calendar ids.
 */
package app.kompakt.calendar.ui

import android.provider.CalendarContract

import androidx.compose.runtime.MutableState

import app.kompakt.calendar.phone
import app.kompakt.calendar.store.Occurrence
import app.kompakt.calendar.store.Settings

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun searchScreenQuery(
    query: MutableState<String>,
    found: MutableState<List<Occurrence>?>,
    today: LocalDate,
    settings: MutableState<Settings>,
) {
    if (query.value.isBlank()) {
        found.value = null
        return
    }
    // Debounce typing before querying the provider
    delay(400)
    found.value = withContext(Dispatchers.IO) {
        val zone = ZoneId.systemDefault()
        val calendars = phone.calendars()
        val kept = phone
        // The query is read again after the delay, so the text searched is whatever was typed by
        // then.
        val q = query.value
        // The search window runs from the start of the day one year before today to the start of
        // the day two years after, in the device's zone.
        val fromMs = today.minusYears(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val toMs = today.plusYears(2).atStartOfDay(zone).toInstant().toEpochMilli()
        val ids = shown(calendars, settings.value)
        // The blank check repeats because the query may have been cleared during the delay.
        if (ids.isEmpty() || q.isBlank()) {
            emptyList()
        } else {
            // The search URI's path segments are, in order, the window start, the window end and
            // the trimmed query.
            val uri = CalendarContract.Instances.CONTENT_SEARCH_URI.buildUpon()
                .appendPath(fromMs.toString()).appendPath(toMs.toString())
                .appendPath(q.trim()).build()
            // Matches are limited to shown calendars through a comma-joined IN list of their ids.
            kept.read(uri, "${CalendarContract.Instances.CALENDAR_ID} IN (${ids.joinToString(",")})")
        }
    }
}
