package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Settings

internal class HiddenCalendarUpdate(val show: Boolean, val cal: Cal, val classId: Int) : ((Settings) -> Settings) {
    override fun invoke(s: Settings): Settings {
        val shown = this.show
        val calendar = this.cal
        // Shown removes the calendar's id from hidden; not shown adds it.
        return s.copy(hidden = if (shown) s.hidden - calendar.id else s.hidden + calendar.id)
    }
}
