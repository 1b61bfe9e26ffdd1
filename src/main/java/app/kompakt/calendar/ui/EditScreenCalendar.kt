package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.kompakt.calendar.R
import app.kompakt.calendar.store.Cal

/** The calendar row: the chosen calendar's name, or a prompt to choose one. */
@Composable
internal fun calendarRow(cal: Cal?, nav: Nav) {
    val calendar = stringResource(R.string.row_calendar)
    // With no calendar chosen, the row prompts to choose one.
    Fact(calendar, cal?.name ?: stringResource(R.string.choose),
        onClick = remember(nav) { { nav.open(Screen.PickCalendar) } })
}

/** The row naming the calendar new events go to, or "None". */
@Composable
internal fun newEventsGoToRow(cal: Cal?, nav: Nav) {
    // A null calendar shows "None" rather than a prompt.
    ListRow(
        stringResource(R.string.new_events_go_to),
        detail = cal?.name ?: stringResource(R.string.none),
        chevron = true,
        onClick = remember(nav) { { nav.open(Screen.DefaultCalendar) } }
    )
}
