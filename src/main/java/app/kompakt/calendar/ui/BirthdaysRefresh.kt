package app.kompakt.calendar.ui

import android.content.Context
import okio.Okio

// Rebuilds the birthday events from the current settings.
internal fun birthdaysRefresh(context: Context) {
    val settings = Okio.getPrefs().now
    // Both values come from one settings snapshot, so they always match.
    Okio.refresh(context, settings.birthdays, settings.birthdayReminder)
    Okio.bump()
}
