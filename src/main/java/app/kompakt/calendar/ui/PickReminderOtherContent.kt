/*
 * Shows one reminder time, given in minutes and worded for all-day or timed events, with a button
 * that adds it to the draft being edited. When full is set, the button does nothing and the status
 * line shows the five-reminder notice. Otherwise the minutes join the draft's reminders, the
 * reminder field is locked and the screen steps back.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.kompakt.calendar.R

// The chosen reminder time and a button to add it as a reminder.
@Composable
fun pickReminderOtherContent(minutes: Int, allDay: Boolean, full: Boolean, e: Editing, nav: Nav) {
    Column(Modifier.padding(top = 18.dp)) {
        val label = Doc.reminderWords(minutes, allDay)
        Text(label, Modifier.padding(horizontal = Space.Margin), fontSize = Type.Label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // The click lambda is remembered on full, e, minutes and nav, so it is rebuilt only when
        // one of them changes.
        BigButton(stringResource(R.string.reminder_other_add), true, Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp), onClick = remember(full, e, minutes, nav) {
            {
                if (!full) {
                    val r = e.draft.reminders
                    // Kept sorted and each once, so reminders list in order.
                    e.draft = e.draft.copy(reminders = (r + minutes).distinct().sorted())
                    e.lock(Field.Reminder)
                    nav.back()
                }
            }
        })
        StatusLine(if (full) stringResource(R.string.reminders_most, 5) else "")
    }
}
