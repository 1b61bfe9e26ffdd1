package app.kompakt.calendar.ui

import java.time.LocalDate

// Week navigation: previous week, open the day, or next week, chosen by caseId.
class WeekNavigation(
    val nav: Nav,
    val date: LocalDate,
    val caseId: Int,
) : () -> Unit {
    override fun invoke() {
        when (caseId) {
            // This replaces the top entry instead of pushing, so paging weeks adds no back steps.
            // The stack must be non-empty.
            0 -> nav.stack[nav.stack.lastIndex] = Screen.Week(date.plusWeeks(-1))
            1 -> nav.day = date
            else -> nav.stack[nav.stack.lastIndex] = Screen.Week(date.plusWeeks(1))
        }
    }
}
