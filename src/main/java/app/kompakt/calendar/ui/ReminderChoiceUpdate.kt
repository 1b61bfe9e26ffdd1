package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Settings

class ReminderChoiceUpdate(private val m: Int, private val allDay: Boolean) :
    (Settings) -> Settings {
    /**
     * takeIf yields null when not allDay, so the elvis writes reminderTimed; exactly one field
     * changes.
     */
    override fun invoke(settings: Settings): Settings =
        settings.copy(reminderAllDay = m).takeIf { allDay } ?: settings.copy(reminderTimed = m)
}
