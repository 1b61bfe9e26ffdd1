package app.kompakt.calendar.ui

import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.R
import app.kompakt.calendar.Strings
import app.kompakt.calendar.store.Cal

/** Saves the draft and tells what happened; the error to show when that failed, else null. */
internal suspend fun saveEdit(
    nav: Nav,
    e: Editing,
    cal: Cal,
): String? {
    // A blank title is saved as the new-event title, and the rule comes from the chosen repeat.
    val d = e.draft.copy(title = e.draft.title.ifBlank { text(R.string.new_event_title) }, rrule = e.rule)
    saveEditingId(e, d) ?: return text(R.string.save_failed)
    CalendarApp.bump()

    // A null event id means the event was new, so the message names its calendar.
    val message =
        if (e.eventId == null) text(R.string.added_to, cal.name)
        else text(R.string.saved)

    nav.told = Told(message)
    // The event's start day is shown after the editor closes.
    nav.day = d.start.toLocalDate()
    return null
}

/** Looks up a string, falling back to the built-in English texts when no resources are loaded. */
private fun text(id: Int, vararg args: Any?): String {
    val resources = app.kompakt.calendar.resources
    if (resources == null) {
        val template = Strings.English.strings[Strings.English.names[id]]
        return Strings.English.format(template ?: "", *args)
    }
    // With no args the raw string is returned, so a literal percent sign is not read as a format
    // code.
    return if (args.isEmpty()) resources.getString(id) else resources.getString(id, *args)
}
