package app.kompakt.calendar.ui

/** Leaves the place picker. */
internal fun backFromPickPlace(nav: Nav) = nav.back()
