package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import app.kompakt.calendar.R

/** Picks one pre-reminder time, all-day or timed by [allDay]. */
class ReminderChoiceRow(
    private val m: Int,
    private val chosen: Int,
    private val nav: Nav,
    private val allDay: Boolean,
) {
    @Composable
    operator fun invoke() {
        // A negative m shows the none label; the row is selected when m equals chosen. The click
        // object is rebuilt only when allDay, m or nav change.
        RadioRow(
            if (m < 0) stringResource(R.string.none) else Doc.reminderWords(m, allDay),
            m == chosen,
            remember(allDay, m, nav) { ReminderChoiceClick(nav, allDay, m) },
        )
    }
}
