package app.kompakt.calendar.ui

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.R
import app.kompakt.calendar.Resumes
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Occurrence
import app.kompakt.calendar.store.Settings
import okio.Okio
import java.time.LocalDate
import java.time.YearMonth

val MIN_CELL: Dp = 47.dp
val DAY_HEADING: Dp = 38.dp

/**
 * The month of the day currently open in [nav], with its occurrences and the list of what
 * covers the open day.
 */
@Composable
fun MonthScreen(nav: Nav) {
    val context = LocalContext.current
    val prefs = Okio.prefs
    val s by prefs.settings.collectAsState()
    val version by CalendarApp.changes.collectAsState()
    val today = rememberToday()
    val tc24 = DateFormat.is24HourFormat(context)

    val month = YearMonth.from(nav.day)
    // Read again only when the month, the data version or the hidden set changes; picking another
    // day in the same month reuses these lists.
    val loaded = remember(month, version, s.hidden) {
        val cals = Okio.phone.calendars()
        val occ = Okio.phone.occurrences(month.atDay(1), month.atEndOfMonth(), shown(cals, s))
        cals to occ
    }
    val (calendars, occurrences) = loaded

    // Day → number of occurrences covering it, clipped to this month.
    val dots = remember(loaded) {
        // Only days with at least one occurrence get an entry, so a missing key means zero.
        HashMap<LocalDate, Int>().apply {
            for (o in occurrences) {
                // Clipping to the month keeps spill-over days out of the map: an occurrence from
                // Jan 30 to Feb 2, shown in February, counts Feb 1 and Feb 2 only.
                var d = maxOf(o.startDay, month.atDay(1))
                val last = minOf(o.endDay, month.atEndOfMonth())
                while (d <= last) {
                    put(d, (get(d) ?: 0) + 1)
                    d = d.plusDays(1)
                }
            }
        }
    }

    val day = nav.day
    val dayList = remember(loaded, day) { occurrences.filter { covers(it, day) } }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            Header(
                title = Words.month(month.atDay(1), today),
                onCaret = { nav.openMonths() },
                caretLabel = stringResource(R.string.month_choose),
            ) {
                WeekBar(nav, day, s, calendars)
            }

            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                Column(Modifier.fillMaxSize()) {
                    Grid(
                        month, today = today, selected = day, dots = dots,
                        height = (maxHeight - DAY_HEADING).coerceAtLeast(MIN_CELL),
                        onPick = { nav.day = it },
                    )
                    MonthList(nav, day, dayList, calendars, s, today, tc24)
                }
            }
        }

        // Dismissing clears the message, which hides the bar.
        DoneBar(nav.told, onClick = { nav.told = null }, Modifier.align(Alignment.BottomCenter))
    }
}

/** A scrolling list of months from a year back to two years ahead, opened near the shown month. */
@Composable
fun MonthsScreen(nav: Nav) {
    val today = rememberToday()
    val current = YearMonth.from(today)
    val shown = YearMonth.from(nav.day)
    // Thirty-seven months, with the current month at index 12.
    val months = remember(current) { (-12..24).map { current.plusMonths(it.toLong()) } }

    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        Header(stringResource(R.string.months), { nav.back() })

        // Start two rows above the shown month so it is not pinned to the top edge.
        val index = months.indexOf(shown).coerceAtLeast(0)
        // A month outside the range gives -1 from indexOf, so the list opens at the top; the
        // current month (index 12) opens with index 10 first.
        val state = rememberLazyListState((index - 2).coerceAtLeast(0))
        PagedLazyColumn(Modifier.fillMaxWidth().weight(1f), state) {
            monthItems(months, shown, today, nav, current)
        }
    }
}

@Composable
fun SearchScreen(nav: Nav) {
    val context = LocalContext.current
    val s by Okio.prefs.settings.collectAsState()
    val today = rememberToday()
    val tc24 = DateFormat.is24HourFormat(context)
    val query = rememberSaveable { mutableStateOf("") }
    // null until a search has finished.
    val results = remember { mutableStateOf<List<Occurrence>?>(null) }

    // Runs on every change of the query, including the empty starting one; a new key cancels the
    // effect still running for the old query.
    LaunchedEffect(query.value) {
        results.value = Okio.phone.search(query.value, today, shown(Okio.phone.calendars(), s))
    }

    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        SearchHeader(query.value, { query.value = it }, stringResource(R.string.search_hint), { nav.back() })

        val found = results.value
        when {
            // Nothing is shown until the first search finishes; later searches keep the old
            // results on screen until they replace them.
            found == null -> {}
            found.isEmpty() -> Quiet(stringResource(R.string.nothing_found))
            else -> PagedLazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                occurrenceItems(found, today, tc24, nav)
            }
        }
    }
}

@Composable
fun UpcomingScreen(nav: Nav) {
    val context = LocalContext.current
    val s by Okio.prefs.settings.collectAsState()
    val version by CalendarApp.changes.collectAsState()
    val today = rememberToday()
    val tc24 = DateFormat.is24HourFormat(context)
    // null while the occurrences are still being read.
    val upcoming = remember { mutableStateOf<List<Occurrence>?>(null) }

    // Rereads when calendar data changes, calendars are hidden or shown, or the date moves on.
    LaunchedEffect(version, s.hidden, today) {
        upcoming.value = Okio.phone.upcoming(today, shown(Okio.phone.calendars(), s))
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            Header(stringResource(R.string.upcoming), { nav.back() }) {
                UpcomingActions(nav, s)
            }
            Doc.UpcomingTabs(nav, false)

            val list = upcoming.value
            val timeColumn = rememberTimeColumn(tc24)
            if (list == null) {
                StatusLine(stringResource(R.string.upcoming_reading))
            } else {
                PagedLazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    upcomingItems(list, today, tc24, timeColumn, nav)
                }
            }
        }

        DoneBar(nav.told, onClick = { nav.told = null }, Modifier.align(Alignment.BottomCenter))
    }
}

/** Whether [o] runs on [day]; an end before the start counts as a single day. */
fun covers(o: Occurrence, day: LocalDate): Boolean =
    day >= o.startDay && day <= maxOf(o.endDay, o.startDay)

/** Ids of the calendars that are not hidden in [s]. */
fun shown(calendars: List<Cal>, s: Settings): Set<Long> =
    calendars.filter { it.id !in s.hidden }.map { it.id }.toSet()
