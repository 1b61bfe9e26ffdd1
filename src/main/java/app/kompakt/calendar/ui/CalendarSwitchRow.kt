/*
 * Draws one calendar as a switch that is on when the calendar's id is missing from the current
 * settings' hidden set. A calendar that is not writable gets the read-only text as its locked
 * note.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import app.kompakt.calendar.R
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Settings

internal class CalendarSwitchRow(val cal: Cal, val settingsState: State<Settings>, val classId: Int) {
    @Composable
    fun Content() {
        val name = cal.name
        val hidden = settingsState.value.hidden
        val shown = !hidden.contains(cal.id)
        val locked = if (cal.writable) null else stringResource(R.string.read_only)
        // This is keyed only on cal, so recomposition reuses the callback. classId picks
        // CalendarToggleCallback's branch.
        val onToggle = remember(cal) { CalendarToggleCallback(cal, classId) } as (Boolean) -> Unit
        SwitchRow(name, shown, locked, onToggle)
    }
}
