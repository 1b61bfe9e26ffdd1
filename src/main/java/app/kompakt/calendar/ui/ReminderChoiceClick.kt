package app.kompakt.calendar.ui

import app.kompakt.calendar.CalendarApp

/** Stores the chosen reminder time and goes back. */
class ReminderChoiceClick(
    private val nav: Nav,
    private val allDay: Boolean,
    private val m: Int,
) : () -> Unit {
    override fun invoke() {
        // The update writes the all-day or timed field by allDay.
        CalendarApp.prefs.update(ReminderChoiceUpdate(m, allDay))
        nav.back()
    }
}
