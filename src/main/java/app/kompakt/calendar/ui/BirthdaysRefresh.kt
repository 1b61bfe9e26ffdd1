package app.kompakt.calendar.ui

import android.content.Context
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.refreshBirthdays

// Rebuilds the birthday events from the current settings.
internal fun birthdaysRefresh(context: Context) {
    val settings = CalendarApp.prefs.now
    // Both values come from one settings snapshot, so they always match.
    refreshBirthdays(context, settings.birthdays, settings.birthdayReminder)
    CalendarApp.bump()
}
