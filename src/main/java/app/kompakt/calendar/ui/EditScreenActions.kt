package app.kompakt.calendar.ui

import androidx.compose.runtime.MutableState
import app.kompakt.calendar.store.Settings
import okio.phone

/** Hides the typing help and closes the editor. */
internal fun closeTypingHelp(typing: MutableState<Boolean>, nav: Nav) = {
    typing.value = false
    nav.closeEditing()
}

/** Starts editing a new event from the current settings and opens the edit screen. */
internal fun openEditing(settings: MutableState<Settings>, nav: Nav) = {
    val prefs = settings.value;
    nav.setEditing(FileImport.new(null, prefs, phone.calendars()))
    nav.open(Screen.Edit)
}
