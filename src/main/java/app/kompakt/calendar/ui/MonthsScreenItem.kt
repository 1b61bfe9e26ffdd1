/*
 * Renders one month row of a lazy month list, labelled from the month's first day. The year
 * appears only when it differs from today's year, and the row is checked when the month equals
 * `showing`.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.kompakt.calendar.model.Words

import java.time.LocalDate
import java.time.YearMonth

class MonthsScreenItem(
    private val items: List<YearMonth>,
    private val showing: YearMonth,
    private val today: LocalDate,
    private val nav: Nav,
    private val now: YearMonth,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val month = items[index]
        ListRow(
            Words.month(month.atDay(1), month.atDay(1)),
            detail = if (month.year != today.year) month.year.toString() else null,
            checked = month == showing,
            onClick = remember(nav, month, now, today) {
                MonthsScreenDayClick(nav, month, now, today)
            },
        )
    }

}
