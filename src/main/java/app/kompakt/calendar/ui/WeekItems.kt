package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.Dp
import app.kompakt.calendar.store.Occurrence
import java.time.LocalDate

// One header item per day, then that day's occurrences after the first,
// each keyed by its day and its own key.
class WeekItems(
    val times: Dp,
    val nav: Nav,
    val startDate: LocalDate,
    val today: LocalDate,
    val days: List<Pair<LocalDate, List<Occurrence>>>,
    val h24: Boolean,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        for ((d, occs) in days) {
            // Header keys start with "d" and occurrence keys with "o", so a day's header never
            // clashes with one of its rows. The header also gets the full list.
            scope.item("d$d") { WeekScreenDayItem(startDate, today, d, occs, h24, times, nav)(this) }
            // The first occurrence goes to the header, so only the rest become rows. A day with no
            // occurrences still gets its header.
            scope.agendaRows(occs.drop(1), d, h24, times, nav)
        }
    }
}
