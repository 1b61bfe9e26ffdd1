/*
 * Shows one week as a scrolling agenda. The settings and change counter from CalendarApp feed a
 * LaunchedEffect that loads the week into a remembered list, and WeekItems turns that list into
 * lazy list rows. The header's arrows hand WeekNavigation the shown start, which swaps the top
 * screen, and a DoneBar laid over the bottom shows nav.told until it is tapped.
 */
package app.kompakt.calendar.ui

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.R
import app.kompakt.calendar.store.Occurrence
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.WeekFields

/** The seven days from [start], each with its occurrences; the arrows move a week at a time. */
@Composable
fun WeekScreen(nav: Nav, start: LocalDate) {
    val context = LocalContext.current
    val s by CalendarApp.prefs.settings.collectAsState()
    val version by CalendarApp.changes.collectAsState()
    val today = rememberToday()
    val h24 = DateFormat.is24HourFormat(context)
    // Starts empty, so the list shows no rows until the first load for this week has run; remember
    // keeps the last loaded days across recompositions.
    val days = remember { mutableStateOf(emptyList<Pair<LocalDate, List<Occurrence>>>()) }

    // Rereads when the week, calendar data or the hidden calendars change.
    LaunchedEffect(start, version, s.hidden) { loadWeekDays(start, s, days) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Numbered as the month grid numbers its weeks.
            val first = s.firstDay()
            // Monday weeks need four days inside the year to count for it, other first days only
            // one: if a year starts on a Friday, a Monday week holds just three of its days and
            // counts as the previous year's last week.
            val number = start.get(WeekFields.of(first, if (first == DayOfWeek.MONDAY) 4 else 1).weekOfWeekBasedYear())
            Header(stringResource(R.string.week_number_said, number), { nav.back() }) {
                PressIcon(stringResource(R.string.week_previous), WeekNavigation(nav, start, 0)) { GlyphIcon(Glyph.Prev) }
                // Any caseId other than 0 or 1 pages forward, so 2 here means the next week.
                PressIcon(stringResource(R.string.week_next), WeekNavigation(nav, start, 2)) { GlyphIcon(Glyph.Next) }
                AddSquare(stringResource(R.string.new_event)) { openWeekEdit(nav, start, today, s) }
            }
            Doc.UpcomingTabs(nav, true)
            // WeekItems reads days.value while composing, so each new load rebuilds the rows.
            PagedLazyColumn(Modifier.fillMaxWidth().weight(1f), content = WeekItems(rememberTimeColumn(h24), nav, start, today, days.value, h24))
        }

        // Placed after the Column inside the Box, so it draws over the bottom of the list.
        DoneBar(nav.told, onClick = { nav.told = null }, Modifier.align(Alignment.BottomCenter))
    }
}
