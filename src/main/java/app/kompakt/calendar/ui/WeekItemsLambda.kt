package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.internal.ComposableLambdaImpl
import app.kompakt.calendar.store.Occurrence
import java.time.LocalDate

// One header item per day, then that day's occurrences after the first,
// each keyed by its day and its own key.
class WeekItemsLambda(
    val spacing: Float,
    val nav: Nav,
    val startDate: LocalDate,
    val endDate: LocalDate,
    val days: List<Pair<LocalDate, List<Occurrence>>>,
    val compact: Boolean,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        for ((d, occs) in days) {
            // Header keys start with "d" and occurrence keys with "o", so a day's header never
            // clashes with one of its rows. The header also gets the full list.
            scope.item("d$d", null, ComposableLambdaImpl(1924598554, WeekDayHeaderLambda(d, startDate, endDate, occs, compact, spacing, nav), true))
            // The first occurrence goes to the header, so only the rest become rows. A day with no
            // occurrences still gets its header.
            val rest = occs.drop(1)
            val keyOf = OccurrenceKeyLambda(0, d)
            scope.items(rest.size, { index -> keyOf(rest[index]) }, { null }, ComposableLambdaImpl(-632812321, WeekItemContent(rest, d, compact, spacing, nav, 0), true))
        }
    }
}
