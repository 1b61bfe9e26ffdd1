/*
 * Routes a tapped date: classId 0 makes it nav's day, and any other id opens a Week screen for it.
 */
package app.kompakt.calendar.ui

import java.time.LocalDate

internal class MonthScreenLambda0(
    private val nav: Nav,
    private val classId: Int,
) : (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) {
        when (classId) {
            0 -> nav.setDay(date)
            else -> nav.open(Screen.Week(date))
        }
    }
}
