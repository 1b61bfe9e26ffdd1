/*
 * Draws one day of the week agenda: a heading, then a quiet nothing-planned line when occ is
 * empty, or else a row for its first occurrence only.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.kompakt.calendar.R
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.store.Occurrence

import java.time.LocalDate

internal class WeekScreenDayItem(
    private val start: LocalDate,
    private val today: LocalDate,
    private val day: LocalDate,
    private val occ: List<Occurrence>,
    private val h24: Boolean,
    private val times: Dp,
    private val nav: Nav,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        Column {
            DayHeading(
                Words.day(day, today),
                if (day == start) 8.dp else Space.Section,
            )
            val first = occ.firstOrNull()
            if (first == null) {
                Quiet(stringResource(R.string.month_nothing_planned))
            } else {
                // The open action is kept across recompositions until nav or the first occurrence
                // changes.
                val open = remember(nav, first) { OpenOccurrence(nav, first) }
                AgendaRow(first, day, h24, times, open)
            }
        }
    }
}
