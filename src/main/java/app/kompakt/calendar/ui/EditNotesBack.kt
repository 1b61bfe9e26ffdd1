package app.kompakt.calendar.ui

// Leaves the notes editor.
internal fun editNotesBack(nav: Nav) = nav.back()
