/*
 * Builds a settings transform that stores m as the all-day reminder when allDay is set, else as
 * the timed one.
 */
package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Settings

class ReminderChoiceUpdate(private val m: Int, private val allDay: Boolean) :
    (Settings) -> Settings {
    /** Exactly one field changes. */
    override fun invoke(settings: Settings): Settings =
        if (allDay) settings.copy(allDayReminder = m) else settings.copy(reminder = m)
}
