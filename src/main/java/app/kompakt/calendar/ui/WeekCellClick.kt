package app.kompakt.calendar.ui

import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Settings

import java.time.LocalDate

/** Opens a new event on [day] when it lies in the week from [start], else on [start]. */
fun openWeekEdit(nav: Nav, start: LocalDate, day: LocalDate, settings: Settings) {
    // Both ends inclusive: a start on the 1st accepts days 1 through 7, and any other day falls
    // back to the start.
    val date = if (start <= day && day <= start.plusDays(6L)) day else start
    // Calendars are read here, while openDayEdit takes the caller's list.
    nav.editing = FileImport.new(date, settings, CalendarApp.phone.calendars())
    nav.open(Screen.Edit)
}

/** Opens a new event on [day]. */
fun openDayEdit(nav: Nav, day: LocalDate, calendars: List<Cal>, settings: Settings) {
    nav.editing = FileImport.new(day, settings, calendars)
    nav.open(Screen.Edit)
}
