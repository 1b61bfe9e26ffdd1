package app.kompakt.calendar.ui

/** Leaves the calendar picker when there is nothing to edit. */
internal suspend fun pickCalendarBack(
    nav: Nav,
) {
    // Only leaves the picker; no calendar is chosen here.
    nav.back()
}
