package app.kompakt.calendar.ui

import okio.Okio

/** Stores the chosen reminder time and goes back. */
class ReminderChoiceClick(
    private val nav: Nav,
    private val allDay: Boolean,
    private val m: Int,
) : () -> Unit {
    override fun invoke() {
        // The update writes the all-day or timed field by allDay.
        Okio.getPrefs().update(ReminderChoiceUpdate(m, allDay))
        nav.back()
    }
}
