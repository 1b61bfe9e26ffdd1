package app.kompakt.calendar.model

/**
 * One row of the Android events table.
 */
data class EventRow(
    val title: String?,                 // events.title
    val location: String?,              // events.eventLocation
    val description: String?,           // events.description
    val start: Long,                    // events.dtstart
    val end: Long?,                     // events.dtend
    val duration: String?,              // events.duration
    val allDay: Boolean,
    val zone: String,                   // events.eventTimezone
    val endZone: String?,               // events.eventEndTimezone
    val rrule: String?,                 // events.rrule
    val rdate: String?,                 // events.rdate
    val exdate: String?,                // events.exdate
    val status: Int?,                   // events.status 0 tentative,1 confirmed,2 cancelled
    val availability: Int,              // events.availability: 0 busy, 1 free
    val access: Int,                    // events.accessLevel
    val organizer: String?,             // events.organizer
    val uid: String?,                   // events.uid2445 = VEVENT UID
    val reminders: List<Int>,           // minutes before start
    val originalInstanceTime: Long?,           // events.originalInstanceTime
    val originalAllDay: Boolean?,       // events.originalAllDay
) {
    /**
     * An explicit end wins, then start plus a duration that parses. Otherwise an all-day event
     * lasts one day and a timed one ends at its start: start 0, all-day, neither set gives
     * 86_400_000.
     */
    val endMillis: Long
        get() = end ?: duration?.let { EventMap.duration(it)?.toMillis() }?.let { start + it }
            ?: (start + if (allDay) 86_400_000L else 0)

    /**
     * An exdate alone does not make the event repeat.
     */
    val repeats: Boolean get() = !rrule.isNullOrBlank() || !rdate.isNullOrBlank()
}
