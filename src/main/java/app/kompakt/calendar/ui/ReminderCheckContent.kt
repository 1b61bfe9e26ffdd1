/*
 * Draws one check row for a reminder of m minutes, ticked when m is in chosen. Tapping toggles m
 * in the draft and locks the reminder field.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun reminderCheckContent(m: Int, allDay: Boolean, chosen: List<Int>, e: Editing, full: String, told: MutableState<String>) {
    Doc.CheckRow(
        Doc.reminderWords(m, allDay), m in chosen, remember(e, full, m) {
            {
                val cur = e.draft.reminders
                // At most five reminders; adding past that only shows the notice.
                if (m !in cur && cur.size >= 5) { told.value = full }
                else { told.value = ""; e.draft = e.draft.copy(reminders = if (m in cur) cur - m else (cur + m).sorted()); e.lock(Field.Reminder) }
            }
        }
    )
}
