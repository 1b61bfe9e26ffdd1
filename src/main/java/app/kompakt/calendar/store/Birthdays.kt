package app.kompakt.calendar.store

import java.time.LocalDate

/**
 * Only a namespace for Entry; the class holds no state.
 */
class Birthdays {

    /** One contact with a known birthday. */
    data class Entry(val key: String, val title: String, val date: LocalDate)
}
