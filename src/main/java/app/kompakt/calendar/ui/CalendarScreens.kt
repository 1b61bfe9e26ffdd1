package app.kompakt.calendar.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.R
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Occurrence
import app.kompakt.calendar.store.Settings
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
    val s by CalendarApp.prefs.settings.collectAsState()
    val version by CalendarApp.changes.collectAsState()
    val today = rememberToday()
    val h24 = DateFormat.is24HourFormat(context)

    val month = YearMonth.from(nav.day)
    // Read again only when the month, the data version or the hidden set changes; picking another
    // day in the same month reuses these lists.
    val loaded = remember(month, version, s.hidden) {
        val cals = CalendarApp.phone.calendars()
        val occ = CalendarApp.phone.occurrences(month.atDay(1), month.atEndOfMonth(), shown(cals, s))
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
                val last = minOf(maxOf(o.endDay, o.startDay), month.atEndOfMonth())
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
                onCaret = { nav.open(Screen.Months) },
                caretLabel = stringResource(R.string.month_choose),
            ) {
                WeekBar(nav, day, s, calendars)
            }

            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                val first = s.firstDay()
                // Week rows the month needs after the blank cells before the 1st, e.g. 31 days
                // after 5 blanks need 6.
                val rows = (month.lengthOfMonth() + (month.atDay(1).dayOfWeek.value - first.value + 7) % 7 + 6) / 7
                // One to three agenda rows, as many as fit under cells of MIN_CELL; the cells
                // share the rest, never under 40 dp.
                val top = WEEKDAY_ROW + 3.dp + DAY_HEADING
                val agenda = ((maxHeight - top - MIN_CELL * rows) / AGENDA_ROW).toInt().coerceIn(1, 3)
                val cell = ((maxHeight - top - AGENDA_ROW * agenda - 2.dp) / rows).coerceAtLeast(40.dp)
                Column(Modifier.fillMaxSize()) {
                    MonthGrid(
                        month, day, today, first, dots,
                        onPick = { nav.day = it },
                        // Another month opens on today when it is the current one, else on its 1st.
                        onMonth = { n -> month.plusMonths(n.toLong()).let { nav.day = if (it == YearMonth.from(today)) today else it.atDay(1) } },
                        cellHeight = cell,
                        week = s.weekNumbers,
                        onDay = { nav.open(Screen.Week(it)) },
                    )
                    MonthList(nav, day, dayList, calendars, today, h24)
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
    val s by CalendarApp.prefs.settings.collectAsState()
    val version by CalendarApp.changes.collectAsState()
    val today = rememberToday()
    val h24 = DateFormat.is24HourFormat(context)
    val query = rememberSaveable { mutableStateOf("") }
    // null until a search has finished, and for a blank query.
    val results = remember { mutableStateOf<List<Occurrence>?>(null) }

    // Runs on every change of the query, including the empty starting one, and when calendar data
    // changes or calendars are hidden or shown; a new key cancels the effect still running.
    LaunchedEffect(query.value, version, s.hidden) {
        results.value = if (query.value.isBlank()) null else CalendarApp.phone.search(query.value, today, shown(CalendarApp.phone.calendars(), s))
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
                occurrenceItems(found, today, h24, nav)
            }
        }
    }
}

@Composable
fun UpcomingScreen(nav: Nav) {
    val context = LocalContext.current
    val s by CalendarApp.prefs.settings.collectAsState()
    val version by CalendarApp.changes.collectAsState()
    val today = rememberToday()
    val h24 = DateFormat.is24HourFormat(context)
    // null while the occurrences are still being read.
    val upcoming = remember { mutableStateOf<List<Occurrence>?>(null) }

    // Rereads when calendar data changes, calendars are hidden or shown, or the date moves on.
    LaunchedEffect(version, s.hidden, today) {
        upcoming.value = CalendarApp.phone.upcoming(today, shown(CalendarApp.phone.calendars(), s))
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            Header(stringResource(R.string.upcoming), { nav.back() }) {
                UpcomingActions(nav, s)
            }
            Doc.UpcomingTabs(nav, false)

            val list = upcoming.value
            val timeColumn = rememberTimeColumn(h24)
            if (list == null) {
                StatusLine(stringResource(R.string.upcoming_reading))
            } else {
                PagedLazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    upcomingItems(list, today, h24, timeColumn, nav)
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

/** The month screen's buttons: the upcoming list, settings, and a new event on the open day. */
@Composable
private fun WeekBar(nav: Nav, day: LocalDate, s: Settings, calendars: List<Cal>) {
    PressIcon(stringResource(R.string.upcoming), { nav.open(Screen.Upcoming) }, content = ComposableSingletonsCalendarScreensKt.lambda_1)
    Sliders(stringResource(R.string.settings)) { nav.open(Screen.Settings) }
    AddSquare(stringResource(R.string.new_event)) { openDayEdit(nav, day, calendars, s) }
}

/** The open day's heading and occurrences under the grid; with no calendars, a way to add an account. */
@Composable
private fun ColumnScope.MonthList(nav: Nav, day: LocalDate, list: List<Occurrence>, calendars: List<Cal>, today: LocalDate, h24: Boolean) {
    // A 1 dp black line with 2 dp top padding separates the grid from the section below.
    Box(Modifier.fillMaxWidth().padding(top = 2.dp).height(1.dp).background(Color.Black))
    if (calendars.isEmpty()) {
        DayHeading(stringResource(R.string.month_no_calendars), 16.dp)
        Note(stringResource(R.string.month_add_note))
        BigButton(stringResource(R.string.add_account), true, Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp)) { nav.open(Screen.AddAccount) }
    } else {
        // The button to jump to today appears only when another day is selected.
        DayHeading(Words.day(day, today), 0.dp, stringResource(R.string.go_today).takeIf { day != today }, WeekNavigation(nav, today, 1))
        val times = rememberTimeColumn(h24)
        // Keyed by day, so selecting another day gives the list fresh state.
        key(day) {
            PagedLazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                if (list.isEmpty()) item("none") { Quiet(stringResource(R.string.month_nothing_planned)) }
                agendaRows(list, day, h24, times, nav)
            }
        }
    }
}

/** The upcoming screen's buttons: search, and a new event. */
@Composable
private fun UpcomingActions(nav: Nav, s: Settings) {
    PressIcon(stringResource(R.string.search), { nav.open(Screen.Search) }, content = ComposableSingletonsCalendarScreensKt.lambda_3)
    AddSquare(stringResource(R.string.new_event)) { openDayEdit(nav, LocalDate.now(), CalendarApp.phone.calendars(), s) }
}

/** One row per month, keyed by the month. */
fun LazyListScope.monthItems(months: List<YearMonth>, shown: YearMonth, today: LocalDate, nav: Nav, now: YearMonth) {
    val row = MonthsScreenItem(months, shown, today, nav, now)
    items(months.size, { months[it].toString() }) { row(this, it) }
}

/** One row per occurrence found, keyed by the occurrence. */
fun LazyListScope.occurrenceItems(found: List<Occurrence>, today: LocalDate, h24: Boolean, nav: Nav) {
    val row = SearchScreenItem(found, today, h24, nav)
    items(found.size, { found[it].key }) { row(this, it) }
}

/** Today and the days after it that have occurrences: a heading with the first, then the others. */
fun LazyListScope.upcomingItems(list: List<Occurrence>, today: LocalDate, h24: Boolean, times: Dp, nav: Nav) {
    // Sorted so days come out in date order; today is seeded so it is always listed.
    val byDay = sortedMapOf<LocalDate, MutableList<Occurrence>>(today to mutableListOf())
    for (o in list) {
        // Events already running are listed under today
        val d = maxOf(o.startDay, today)
        // Occurrences that do not cover their day, such as ones already over, are dropped.
        if (covers(o, d)) byDay.getOrPut(d) { mutableListOf() }.add(o)
    }
    for ((day, occ) in byDay) {
        item("d$day") { UpcomingDayItem(times, nav, day, today, occ, h24)(this) }
        agendaRows(occ.drop(1), day, h24, times, nav)
    }
}

/** One agenda row per occurrence on [day]; a tap opens the occurrence. */
fun LazyListScope.agendaRows(list: List<Occurrence>, day: LocalDate, h24: Boolean, times: Dp, nav: Nav) {
    val keyOf = OccurrenceKeyLambda(0, day)
    items(list.size, { keyOf(list[it]) }) { i ->
        // The action is rebuilt only when the navigator or the occurrence at this index changes.
        val open = remember(nav, list[i]) { OpenOccurrence(nav, list[i]) }
        AgendaRow(list[i], day, h24, times, open)
    }
}
