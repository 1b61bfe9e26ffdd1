package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import app.kompakt.calendar.R
import app.kompakt.calendar.store.Draft

// The entry's alarms on its one row — one, a count, the words for none.
@Composable
internal fun ReminderFact(draft: Draft, nav: Nav) = Fact(
    stringResource(R.string.row_reminder),
    when (draft.reminders.size) {
        // No alarms show the words for none, so the row never reads blank.
        0 -> stringResource(R.string.none)
        // A single alarm is spelled out in full; two or more show only the plural count.
        1 -> Doc.reminderWords(draft.reminders.first(), draft.allDay)
        else -> pluralStringResource(R.plurals.reminders_count, draft.reminders.size, draft.reminders.size)
    },
    onClick = { nav.open(Screen.PickReminder) }
)

// The start of the first line of the notes, or the words for none.
@Composable
internal fun NotesFact(draft: Draft, nav: Nav) = Fact(
    stringResource(R.string.row_notes),
    draft.notes.lineSequence().firstOrNull()?.take(24)?.takeIf(String::isNotBlank)
        ?: stringResource(R.string.none),
    onClick = { nav.open(Screen.EditNotes) }
)
