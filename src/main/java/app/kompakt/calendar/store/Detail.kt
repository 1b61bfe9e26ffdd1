package app.kompakt.calendar.store

/** Full fields of one event. */
data class Detail(
    val id: Long,
    val calendarId: Long,
    val title: String,
    val location: String,
    val notes: String,
    val start: Long,
    val end: Long,
    val allDay: Boolean,
    val zone: String,
    val rrule: String?,
    val reminders: List<Int>,
    val attendees: List<Attendee>,
    /** Organizer as the provider reports it; null when absent. */
    val organizer: String?,
    /** Id of the series an exception belongs to; null for other events. */
    val originalId: Long?,
    /** Event status; null when the provider reports none. */
    val status: Int?,
)
