/*
 * Returns a settings copy with the calendar's id removed from hidden when show is true, and added
 * otherwise.
 */
package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Settings

internal class HiddenCalendarUpdate(val show: Boolean, val cal: Cal, val classId: Int) : ((Settings) -> Settings) {
    override fun invoke(s: Settings): Settings {
        return s.copy(hidden = if (show) s.hidden - cal.id else s.hidden + cal.id)
    }
}
