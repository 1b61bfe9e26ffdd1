package app.kompakt.calendar.ui

/** Leaves the day picker when there is nothing to edit. */
internal suspend fun pickDayBack(
    nav: Nav,
) {
    // Only leaves the picker; no day is chosen here.
    nav.back()
}
