package app.kompakt.calendar.store

import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/** An event being composed. */
data class Draft(
    val title: String,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val allDay: Boolean,
    val location: String,
    val notes: String,
    val rrule: String?,
    val reminders: List<Int>,
    /** The calendar the event goes to. */
    val calendarId: Long,
    val zone: ZoneId,
) {
    val startMillis: Long get() = if (allDay) start.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() else start.atZone(zone).toInstant().toEpochMilli()
    val endMillis: Long
        get() = if (allDay) {
            // Provider end for all-day is exclusive: the day after the last covered date.
            val last = end.toLocalDate()
            // A midnight end after the start date is already exclusive: 3 Mar to 5 Mar 00:00 ends
            // at 5 Mar, while 5 Mar 10:00 ends at 6 Mar.
            val exclusive = if (end.toLocalTime() == LocalTime.MIDNIGHT && last > start.toLocalDate()) last else last.plusDays(1)
            exclusive.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        } else {
            // An end before the start is clamped, giving zero length.
            end.atZone(zone).toInstant().toEpochMilli().coerceAtLeast(startMillis)
        }
}
