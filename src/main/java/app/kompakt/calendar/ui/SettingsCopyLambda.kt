/*
 * Settings update function: mode 0 copies value into birthdayReminder, and any other mode copies
 * it into weekStart.
 */
package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Settings

internal class SettingsCopyLambda(
    private val value: Int,
    private val mode : Int,
) : (Settings) -> Settings {

    override fun invoke(s: Settings) =
        if (mode == 0) s.copy(birthdayReminder = value) else s.copy(weekStart = value)
}
