package app.kompakt.calendar.store

import java.time.DayOfWeek
import java.time.LocalTime
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * A weekStart of 1..7 maps to Monday..Sunday through DayOfWeek. Any other value, such as 0, uses
 * the locale's first day.
 */
data class Settings(
    val weekStart: Int,
    val reminder: Int,
    val allDayReminder: Int,
    val defaultCalendar: Long,
    val hidden: Set<Long>,
    val lookUp: Boolean,
    val homeName: String,
    val homeLat: Double,
    val homeLon: Double,
    val alerts: Boolean,
    val sound: Boolean,
    val vibrate: Boolean,
    val weekNumbers: Boolean,
    val birthdays: Boolean,
    val birthdayReminder: Int
) {
    /** The first day of a week, from the user's setting or the system locale. */
    fun firstDay(locale: Locale = Locale.getDefault()): DayOfWeek =
        if (weekStart in 1..7) DayOfWeek.of(weekStart)
        else WeekFields.of(locale).firstDayOfWeek

    /** The start times the time picker offers: every quarter of an hour of the day. */
    fun times(): List<LocalTime> = (0 until 96).map { LocalTime.of(it / 4, it % 4 * 15) }
}
