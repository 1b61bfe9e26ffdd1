package app.kompakt.calendar.ui

internal class ReminderSaveLambda(
    private val trigger: Boolean ,
    private val editing: Editing,
    private val n       : Int    ,
    private val nav     : Nav    ,
) : () -> Unit {

    override fun invoke() {
        // Unless skipped, the reminder is added once, kept sorted, and the field locked.
        if (!trigger) {
            if (n !in editing.draft.reminders)
                // A duplicate leaves the draft as it is; adding 10 to [5, 30] gives [5, 10, 30].
                editing.draft = editing.draft.copy(reminders = (editing.draft.reminders + n).sorted())
            editing.lock(Field.Reminder)
        }
        // Navigation goes back even when saving is skipped.
        nav.back()
    }
}
