package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Settings

class ReminderChoiceUpdate(private val m: Int, private val allDay: Boolean) :
    (Settings) -> Settings {
    /**
     * takeIf yields null when not allDay, so the elvis writes reminder; exactly one field
     * changes.
     */
    override fun invoke(settings: Settings): Settings =
        settings.copy(allDayReminder = m).takeIf { allDay } ?: settings.copy(reminder = m)
}
