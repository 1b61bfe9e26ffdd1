package app.kompakt.calendar.model

import app.kompakt.calendar.R
import app.kompakt.calendar.Strings
import app.kompakt.calendar.many
import app.kompakt.calendar.of
import app.kompakt.calendar.resources
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Turning the calendar's data into words. Every phrase comes from the app's resources, or
 * from the built-in English strings when no resources are available.
 */
object Words {

    /** The day of the week for its short code in [DAY], or null when none matches. */
    fun dayOf(name: String): DayOfWeek? =
        DAY.entries.firstOrNull { it.value == name.uppercase() }?.key

    /** "Today", "Tomorrow" or "Yesterday" where they fit, else the long date. */
    fun day(d: LocalDate, today: LocalDate): String = when (d) {
        today -> of(R.string.day_today)
        today.plusDays(1) -> of(R.string.day_tomorrow)
        today.minusDays(1) -> of(R.string.day_yesterday)
        else -> long(d, today)
    }

    /**
     * Join a LIST of items with the locale's commas and a single locale "and" on the last two.
     */
    fun list(items: List<String>): String = when (items.size) {
        0 -> ""
        1 -> items[0]
        2 -> of(R.string.list_two, items[0], items[1])
        else -> of(
            R.string.list_last,
            items.dropLast(1).joinToString(of(R.string.list_comma)),
            items.last(),
        )
    }

    /** A day number with its ordinal suffix, worded by the locale's `day_ordinal` phrase. */
    fun ordinal(n: Int): String {
        val suffix = when {
            n % 100 in 11..13 -> "th"
            n % 10 == 1 -> "st"
            n % 10 == 2 -> "nd"
            n % 10 == 3 -> "rd"
            else -> "th"
        }
        return of(R.string.day_ordinal, n, suffix)
    }

    /** How long before an event a reminder fires, in the largest whole unit; negative is none. */
    fun reminder(minutes: Int): String = when {
        minutes < 0 -> of(R.string.none)
        minutes == 0 -> of(R.string.reminder_at_start)
        // 10080 minutes in a week, 1440 in a day
        minutes % 10080 == 0 -> (minutes / 10080).let { many(R.plurals.reminder_weeks_before, it, it) }
        minutes % 1440 == 0 -> (minutes / 1440).let { many(R.plurals.reminder_days_before, it, it) }
        minutes % 60 == 0 -> (minutes / 60).let { many(R.plurals.reminder_hours_before, it, it) }
        else -> many(R.plurals.reminder_minutes_before, minutes, minutes)
    }

    /** The time on a 24-hour clock, or on a 12-hour clock with AM/PM. */
    fun time(t: LocalTime, hourMinuteOnly: Boolean = false): String = if (hourMinuteOnly) {
        "%02d:%02d".format(t.hour, t.minute)
    } else {
        of(
            R.string.time_12h, clock12(t),
            of(if (t.hour < 12) R.string.time_am else R.string.time_pm),
        )
    }

    /**
     * A time range. On a 12-hour clock, when both ends fall in the same half of the day, the
     * start is written without its AM/PM.
     */
    fun range(start: LocalTime, end: LocalTime, hourMinuteOnly: Boolean = false): String {
        if (hourMinuteOnly) return of(R.string.time_range, time(start, true), time(end, true))
        val samePeriod = (start.hour < 12) == (end.hour < 12)
        return if (samePeriod)
            of(R.string.time_range, clock12(start), time(end, false))
        else
            of(R.string.time_range, time(start, false), time(end, false))
    }

    /** The hour on a 12-hour clock (0 reads as 12) with its minutes. */
    fun clock12(t: LocalTime): String {
        val hour = t.hour % 12; return "%d:%02d".format(if (hour == 0) 12 else hour, t.minute)
    }

    /** The weekday's name in the default locale. */
    fun weekday(day: DayOfWeek, style: TextStyle = TextStyle.FULL): String =
        day.getDisplayName(style, Locale.getDefault())

    /** The long date; the year is shown only when it isn't this year. */
    fun long(d: LocalDate, today: LocalDate): String =
        pattern(if (d.year == today.year) R.string.date_long else R.string.date_long_year, d)

    // Formatters are cached by pattern and locale, so each pattern is parsed only once.
    val formatters = ConcurrentHashMap<Pair<String, Locale>, DateTimeFormatter>()

    /** Month and year; the year is shown only when it isn't this year. */
    fun month(d: LocalDate, today: LocalDate): String =
        pattern(if (d.year == today.year) R.string.date_month else R.string.date_month_year, d)

    /**
     * Format a date with the date pattern stored in the given string resource. A null
     * Resources falls back to the built-in English pattern.
     */
    fun pattern(resource: Int, d: LocalDate): String {
        val template = of(resource)
        val key = template to Locale.getDefault()
        val formatter = formatters[key] ?: run {
            val built = runCatching {
                DateTimeFormatter.ofPattern(template, Locale.getDefault())
            }.getOrElse { DateTimeFormatter.ISO_LOCAL_DATE }  // a bad template never takes down the screen
            formatters.putIfAbsent(key, built) ?: built
        }
        return capital(formatter.format(d))
    }

    /** Formatters can start with a lowercase name; title-case the first letter. */
    fun capital(s: String): String =
        s.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }

    /** The short date; the year is shown only when it isn't this year. */
    fun short(d: LocalDate, today: LocalDate): String =
        pattern(if (d.year == today.year) R.string.date_short else R.string.date_short_year, d)

    /**
     * An RFC 5545 RRULE as a human phrase, or null when there is no rule or its frequency is
     * unknown. `today` decides whether the end date shows its year.
     */
    fun repeat(rule: String?, today: LocalDate): String? {
        if (rule.isNullOrBlank()) return null
        val parts = rule.removePrefix("RRULE:").split(';')
            .mapNotNull { it.split('=').takeIf { p -> p.size == 2 }?.let { p -> p[0].uppercase() to p[1] } }
            .toMap()
        val freq = parts["FREQ"] ?: return null
        val every = parts["INTERVAL"]?.toIntOrNull()?.takeIf { it > 1 } ?: 1
        val byDay = parts["BYDAY"]?.split(',').orEmpty()

        fun everyUnit(singular: Int, plural: Int) =
            if (every == 1) of(singular) else many(plural, every, every)
        // A rule with parts that aren't phrased here is called unusual rather than misread.
        if (parts.keys.any { it !in setOf("FREQ", "INTERVAL", "BYDAY", "BYMONTHDAY", "UNTIL", "COUNT", "WKST", "BYMONTH") }) {
            return of(R.string.repeat_unusual)
        }

        val base = when (freq) {
            "DAILY" -> everyUnit(R.string.repeat_daily, R.plurals.repeat_every_days)
            "WEEKLY" -> {
                val days = byDay.mapNotNull { dayOf(it.takeLast(2)) }
                when {
                    every == 1 && days.size == 5 && days.toSet() == Phrases.WEEKDAYS.toSet() ->
                        of(R.string.repeat_weekdays)
                    every == 1 && days.toSet() == setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY) ->
                        of(R.string.repeat_weekends)
                    days.isEmpty() -> everyUnit(R.string.repeat_weekly, R.plurals.repeat_every_weeks)
                    every == 1 -> of(R.string.repeat_weekly_on, list(days.map { weekday(it) }))
                    else -> many(R.plurals.repeat_every_weeks_on, every, every, list(days.map { weekday(it) }))
                }
            }
            "MONTHLY" -> {
                val dayOfMonth = parts["BYMONTHDAY"]?.toIntOrNull()
                val bareOrdinal = byDay.firstOrNull()
                when {
                    dayOfMonth != null && dayOfMonth > 0 ->
                        of(R.string.repeat_on_day, everyUnit(R.string.repeat_monthly, R.plurals.repeat_every_months), ordinal(dayOfMonth))
                    dayOfMonth == -1 ->
                        of(R.string.repeat_on_last_day, everyUnit(R.string.repeat_monthly, R.plurals.repeat_every_months))
                    bareOrdinal != null && bareOrdinal.length > 2 -> {
                        // A BYDAY entry such as "2MO": the week number, then the day code.
                        val nth = bareOrdinal.dropLast(2).toIntOrNull()
                        val day = dayOf(bareOrdinal.takeLast(2))
                        val names = resources?.getStringArray(R.array.repeat_nth)?.toList()
                            ?: Strings.English.arrays[Strings.English.names[R.array.repeat_nth]].orEmpty()
                        if (nth == null || day == null) {
                            everyUnit(R.string.repeat_monthly, R.plurals.repeat_every_months)
                        } else {
                            val ord = if (nth == -1) of(R.string.repeat_nth_last)
                                      else names.getOrElse(nth - 1) { ordinal(nth) }
                            of(R.string.repeat_on_nth_weekday, everyUnit(R.string.repeat_monthly, R.plurals.repeat_every_months), ord, weekday(day))
                        }
                    }
                    else -> everyUnit(R.string.repeat_monthly, R.plurals.repeat_every_months)
                }
            }
            "YEARLY" -> everyUnit(R.string.repeat_yearly, R.plurals.repeat_every_years)
            else -> return null
        }
        // UNTIL is either a UTC date-time or a plain date; an unreadable one is ignored.
        val until = parts["UNTIL"]?.let {
            runCatching {
                if (it.length >= 15 && it.endsWith("Z")) {
                    LocalDateTime.parse(it.take(15), LOCAL)
                        .atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
                } else {
                    LocalDate.parse(it.take(8), DateTimeFormatter.BASIC_ISO_DATE)
                }
            }.getOrNull()
        }
        val count = parts["COUNT"]?.toIntOrNull()
        return when {
            until != null -> of(R.string.repeat_until, base, short(until, today))
            count != null -> many(R.plurals.repeat_times, count, base, count)
            else -> base
        }
    }
}
