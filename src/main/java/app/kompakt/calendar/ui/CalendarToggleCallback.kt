/*
 * One callback with two shapes chosen by classId. Codes 0 and 1 take a Boolean switch state, apply
 * HiddenCalendarUpdate through prefs and return Unit. Any other code takes Settings and returns a
 * copy with this calendar as default.
 */
package app.kompakt.calendar.ui

import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Settings

internal class CalendarToggleCallback(val cal: Cal, val classId: Int) : ((Any?) -> Any) {
    override fun invoke(arg: Any?): Any {
        when (classId) {
            0 -> {
                val checked = arg as Boolean
                CalendarApp.instance.prefs.update(HiddenCalendarUpdate(checked, cal, 0))
                return Unit
            }
            1 -> {
                val checked = arg as Boolean
                CalendarApp.instance.prefs.update(HiddenCalendarUpdate(checked, cal, 1))
                return Unit
            }
            else -> {
                // Callers of this branch cast the callback to (Settings) -> Settings.
                val settings = arg as Settings
                return settings.copy(defaultCalendar = cal.id)
            }
        }
    }
}
