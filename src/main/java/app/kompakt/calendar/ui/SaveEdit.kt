package app.kompakt.calendar.ui

import androidx.compose.runtime.MutableState

import app.kompakt.calendar.R
import app.kompakt.calendar.Strings
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Draft

import kotlin.text.RegexKt

import okio.Okio

/** Saves the draft, then either shows the error or tells what happened and closes the editor. */
internal suspend fun saveEdit(
    nav: Nav,
    e: Editing,
    cal: Cal,
    d: Draft,
    saving: MutableState<Boolean>,
    status: MutableState<String>,
) {
    val id = saveEditingId(e, d)
    // Cleared before checking the result, so the flag also drops when saving failed.
    saving.value = false
    if (id == null) {
        status.value = text(R.string.save_failed)
        return
    }
    Okio.bump()

    // A null event id means the event was new, so the message names its calendar.
    val message =
        if (e.eventId == null) text(R.string.added_to, cal.name)
        else text(R.string.saved)

    nav.setTold(Told(message))
    // The event's start day is shown after the editor closes.
    nav.setDay(d.start.toLocalDate())
    nav.closeEditing()
}

/** Looks up a string, falling back to the built-in English texts when no resources are loaded. */
private fun text(id: Int, vararg args: Any?): String {
    val resources = RegexKt.resources
    if (resources == null) {
        val template = Strings.English.strings[Strings.English.names[id]] as String?
        return Strings.English.format(template ?: "", *args)
    }
    // With no args the raw string is returned, so a literal percent sign is not read as a format
    // code.
    return if (args.isEmpty()) resources.getString(id) else resources.getString(id, *args)
}
