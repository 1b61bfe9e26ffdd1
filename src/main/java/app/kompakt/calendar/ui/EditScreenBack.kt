package app.kompakt.calendar.ui

/** Leaves the edit screen when there is nothing to edit. */
internal suspend fun editScreenBack(
    nav: Nav,
) {
    // Only leaves the screen; nothing is saved or dropped here.
    nav.back()
}
