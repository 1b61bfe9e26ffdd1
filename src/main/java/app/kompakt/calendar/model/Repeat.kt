package app.kompakt.calendar.model

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

data class Repeat(
    val freq: Freq,
    val interval: Int = 1,
    /** Weekdays — for WEEKLY, or combined with [nth] for a monthly weekday. */
    val days: List<DayOfWeek> = emptyList(),
    /** MONTHLY: fixed day of month; used only when [days] is empty. */
    val monthDay: Int? = null,
    /** With [days]: the nth such weekday of the month. */
    val nth: Int? = null,
    val count: Int? = null,
    val until: LocalDate? = null,
) {
    fun rule(time: LocalDateTime, basic: Boolean, zone: ZoneId): String = buildList {
        add("FREQ=$freq")
        // Interval 1 is left out, being the default.
        if (interval > 1) add("INTERVAL=$interval")
        when {
            // With nth, only the first of days is used, e.g. nth 2 gives BYDAY=2 followed by that
            // day's code.
            nth != null && days.isNotEmpty() -> add("BYDAY=${nth}${DAY[days.first()]}")
            days.isNotEmpty() -> add("BYDAY=" + days.distinct().sortedBy { it.value }.joinToString(",") { "${DAY[it]}" })
            monthDay != null -> add("BYMONTHDAY=$monthDay")
            // Weekly with no days falls back to the weekday of time.
            freq == Freq.WEEKLY -> add("BYDAY=" + DAY[time.dayOfWeek])
        }
        // UNTIL wins: count is dropped when both are set.
        if (until != null) {
            // Date-only form, or the last second of the final day in the given zone.
            val stamp = if (basic) until.format(DateTimeFormatter.BASIC_ISO_DATE)
                else EventMap.utc(until.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1000)
            add("UNTIL=$stamp")
        } else if (count != null) add("COUNT=$count")
    }.joinToString(";")
}
