/*
 * Draws one radio row for picking the default calendar; the row is selected when the calendar's id
 * equals chosen.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Settings

internal class DefaultCalendarRadio(val cal: Cal, val chosen: Long, val nav: Nav) {
    @Composable
    fun Content() {
        val name = cal.name
        val ours = cal.ours
        // A calendar whose keeper is K shows as "name (K)" unless ours is true.
        val suffix = if (ours) "" else " (" + cal.keeper + ")"
        val label = name + suffix
        val selected = cal.id == chosen
        // On select, code 2 sets defaultCalendar through prefs, then navigation goes back.
        val onSelect = remember<() -> Unit>(cal, nav) {
            { CalendarApp.prefs.update(CalendarToggleCallback(cal, 2) as (Settings) -> Settings); nav.back() }
        }
        RadioRow(label, selected, onSelect)
    }
}
