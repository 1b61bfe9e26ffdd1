package app.kompakt.calendar.store

import java.time.LocalDate

/** One concrete occurrence of an event. */
data class Occurrence(
    val eventId: Long,
    /** Start and end as epoch millis. */
    val begin: Long, val end: Long,
    /** Local days the occurrence starts and ends on. */
    val startDay: LocalDate, val endDay: LocalDate,
    /** Minute of day it starts and ends at. */
    val startMinute: Int, val endMinute: Int,
    val title: String, val location: String?,
    val allDay: Boolean,
    val calendarId: Long,
    val repeats: Boolean,
) {
    /** Identifies this occurrence of the event. */
    val key: String get() = "$eventId@$begin"
}
