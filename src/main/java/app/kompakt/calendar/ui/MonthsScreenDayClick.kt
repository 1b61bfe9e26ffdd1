/*
 * Sets nav's day to today when month is the current month, otherwise to that month's 1st, then
 * navigates back.
 */
package app.kompakt.calendar.ui

import java.time.LocalDate
import java.time.YearMonth

internal class MonthsScreenDayClick(
    private val nav: Nav,
    private val month: YearMonth,
    private val now: YearMonth,
    private val today: LocalDate,
) : () -> Unit {
    override fun invoke() {
        nav.day = if (month == now) today else month.atDay(1)
        nav.back()
    }
}
