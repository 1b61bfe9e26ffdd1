/*
 * Reads dates, times, durations, repeats, reminders and places out of free text and turns them
 * into a concrete schedule. RULES pairs each regex with a reader that turns a match into a Hit
 * (span, kind, priority, payload) or rejects it with null. readDayOf and readClock later resolve
 * those payloads against a given today, week start and context. plan then combines a Phrase's
 * start, date, length and repeat into start and end times, falling back to the next full hour.
 * findPlace and title use the same text, a same-length masked copy and the claimed spans to pull
 * out a place and rebuild the title. The object keeps no mutable state, so every helper depends
 * only on its arguments.
 */
package app.kompakt.calendar.model

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.Month
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

// Rules and helpers that read dates, times, repeats and places out of a typed phrase.
object Phrases {

    /**
     * h is the hour as written and m the minutes; pm is null when no am/pm was given, and word is
     * true only for noon, midday and midnight, as set by clock.
     */
    data class Clock(val h: Int, val m: Int, val pm: Boolean?, val word: Boolean)

    // ── hits ──

    /**
     * A matched span of the text and the value read from it. start and end index the source
     * text, end exclusive; what holds the payload, such as AtClock, Repeats or RelDay. Of two
     * overlapping hits the one with the higher pri is kept.
     */
    class Hit(val start: Int, val end: Int, val kind: Kind, val pri: Int, val what: Any)

    /** A pattern and the reader that turns its match into a hit; null rejects the match. */
    class Rx(val regex: Regex, val hit: (MatchResult) -> Hit?)

    // ── structures ──

    data class Numeric(val a: Int, val b: Int, val year: Int?, val to: Numeric?)

    /**
     * last is nullable; a null value leaves only the single date. Only when yearGiven is false
     * does readDayOf roll date and last forward to this or a later year.
     */
    data class OnDate(val date: LocalDate, val last: LocalDate?, val yearGiven: Boolean)

    /**
     * which is looked up in weekdayDate; any value it does not list, null included, gives the next
     * such day strictly after today.
     */
    data class OnWeekday(val day: DayOfWeek, val which: String?)

    /**
     * readDayOf compares which only with "this"; every other value is read as the following week,
     * weekend, month or year.
     */
    data class WeekRef(val which: String, val unit: String)   // week / weekend / month / year

    /**
     * In readDayOf, unit "week" resolves to this week's Friday and any other unit to the last day
     * of the current month.
     */
    data class EndOf(val unit: String)

    /**
     * day is a day of the month; readDayOf takes the current month unless that day is already
     * past, then the first later month that has it.
     */
    data class OnOrdinal(val day: Int)

    /**
     * readDayOf adds days to today, so a value of 2 gives the day after tomorrow.
     */
    data class RelDay(val days: Int, val tonight: Boolean)

    /**
     * readDayOf truncates n to whole days, weeks or months and picks the unit by its first letter
     * only.
     */
    data class FromDay(val n: Double, val unit: String, val base: String)   // "3 days from today", "2 weeks from tomorrow"

    /**
     * count is the truncated value of num, so "three times" gives 3 and "a few times" also gives
     * 3.
     */
    data class Times(val count: Int)

    /**
     * readDayOf resolves only day, week, month and year units; minutes and hours give null there.
     */
    data class InTime(val n: Double, val unit: String)

    /**
     * The duration rule fills minutes for hour and minute units and days for day, week and month
     * units, leaving the other null; n keeps the amount after any added half.
     */
    data class Lasting(val minutes: Int?, val days: Int?, val unitWord: String, val n: Double)

    /** A single matched word. */
    data class Part(val word: String)

    /** A [Repeat] read from the text. */
    data class Repeats(val repeat: Repeat)

    /** A reminder offset in minutes; -1 pins none and -2 the default. */
    data class Remind(val minutes: Int)

    /** A time of day; oClock is true when it was said as "3 o'clock". */
    data class AtClock(val clock: Clock, val oClock: Boolean)

    /** A time range from a to b. */
    data class Between(val a: Clock, val b: Clock)

    /** A calendar named in the text. */
    data class Cal(val name: String)

    /** The event lasts all day. */
    object AllDay

    /**
     * Anchored, so the whole string must be a clock: one or two hour digits, optional ":" or "."
     * plus two minute digits, then an optional meridiem; "7.30pm" yields groups 7, 30 and pm.
     */
    val CLOCK_ONE = Regex("^(\\d{1,2})(?:[:.](\\d{2}))?\\s*(a\\.m\\.?|p\\.m\\.?|am|pm|a|p)?$")

    /**
     * The look-behind and look-ahead on letters and digits limit every match to whole words. pri
     * values such as 90 for reminders, 80 for repeats, 60 for durations and 55 for single times
     * settle which overlapping hit wins.
     */
    val RULES: List<Rx> = listOf(

        // Tags: #work
        rx("(?<![\\p{L}\\p{N}])#([\\p{L}\\p{N}][\\p{L}\\p{N}_\\-]*)", PhrasesFunction(9)),

        // Labels: '/' + a word at the start of the text or after a space.
        rx("(?<![^\\s])/(\\p{L}[\\p{L}\\p{N}_\\-]*)", PhrasesFunction(0)),

        // "remind me 10 minutes before"
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:remind(?:\\s+me)?|alert(?:\\s+me)?|notify(?:\\s+me)?|reminder|alarm)\\s+(\\d+(?:\\.\\d+)?|an?|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|fifteen|twenty|thirty|forty[- ]five|forty|fifty|sixty|ninety|half an?|a half|a couple(?: of)?|couple(?: of)?|a few|few)\\s*(minutes?|mins?|m|hours?|hrs?|h|days?|d|weeks?)(?:\\s+(?:before(?:hand)?|ahead|early|prior))?(?![\\p{L}\\p{N}])", PhrasesFunction(21)),
        // "with a 2 days reminder"
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:with\\s+(?:an?\\s+)?)?(\\d+(?:\\.\\d+)?|an?|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|fifteen|twenty|thirty|forty[- ]five|forty|fifty|sixty|ninety|half an?|a half|a couple(?: of)?|couple(?: of)?|a few|few)[\\s-]*(minutes?|mins?|hours?|hrs?|days?|weeks?)\\s+(?:before\\s+)?(?:reminder|alert|warning|notice)(?![\\p{L}\\p{N}])", PhrasesFunction(21)),
        // "no reminder"
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:no|without(?:\\s+an?)?)\\s+(?:reminders?|alerts?|alarms?)(?![\\p{L}\\p{N}])") { m ->
            hit(m, Kind.Reminder, 90, Remind(-1))
        },
        // "with a reminder"
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:with\\s+an?\\s+)?(?:reminder|remind me)(?![\\p{L}\\p{N}])") { m ->
            hit(m, Kind.Reminder, 90, Remind(-2))
        },

        // "every [other] day/week/month/..."
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:every|each)\\s+(other\\s+)?(day|weekday|weekend|week|month|year|morning|afternoon|evening|night)(?![\\p{L}\\p{N}])") { m ->
            val every = if (m.groupValues[1].isNotEmpty()) 2 else 1
            // Any word other than weekday, weekend, week, month and year (day, morning, afternoon,
            // evening, night) is a daily repeat. "other" doubles the interval, so "every other
            // week" gives WEEKLY with interval 2.
            val repeat = when (m.groupValues[2].lowercase()) {
                "weekday" -> Repeat(Freq.WEEKLY, every, days = WEEKDAYS)
                "weekend" -> Repeat(Freq.WEEKLY, every, days = listOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY))
                "week" -> Repeat(Freq.WEEKLY, every)
                "month" -> Repeat(Freq.MONTHLY, every)
                "year" -> Repeat(Freq.YEARLY, every)
                else -> Repeat(Freq.DAILY, every)
            }
            hit(m, Kind.Repeat, 80, Repeats(repeat))
        },

        // "every 2 weeks"
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:every|each)\\s+(\\d+(?:\\.\\d+)?|an?|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|fifteen|twenty|thirty|forty[- ]five|forty|fifty|sixty|ninety|half an?|a half|a couple(?: of)?|couple(?: of)?|a few|few)\\s+(days|weeks|months|years)(?![\\p{L}\\p{N}])") { m ->
            num(m.groupValues[1])?.let { n ->
                val freq = when (m.groupValues[2].lowercase()) {
                    "days" -> Freq.DAILY
                    "weeks" -> Freq.WEEKLY
                    "months" -> Freq.MONTHLY
                    else -> Freq.YEARLY
                }
                // The interval is truncated, so "every 2.5 weeks" repeats every 2 weeks and "every
                // few days" every 3; a number word num does not know drops the hit.
                hit(m, Kind.Repeat, 80, Repeats(Repeat(freq, n.toInt())))
            }
        },

        // "every [other] monday and thursday", "on tuesdays"
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:(?:every|each)\\s+(other\\s+)?|on\\s+)((?:mon(?:day)?|tue(?:s(?:day)?)?|wed(?:nesday|s)?|thu(?:r(?:s(?:day)?)?)?|fri(?:day)?|sat(?:urday)?|sun(?:day)?)(?:s)?(?:(?:\\s*(?:,|and|&|or)\\s*(?:and\\s+)?|\\s+)(?:mon(?:day)?|tue(?:s(?:day)?)?|wed(?:nesday|s)?|thu(?:r(?:s(?:day)?)?)?|fri(?:day)?|sat(?:urday)?|sun(?:day)?)(?:s)?)*)(?![\\p{L}\\p{N}])") { m ->
            if (m.value.lowercase().startsWith("on") && !m.value.endsWith("s", true)) return@rx null
            // Splitting on non-letter runs separates the day words, and weekday reads only the
            // first two letters, so connectors like "and" or "or" map to null and drop out;
            // distinct removes repeats such as "mon and monday".
            val days = m.groupValues[2].lowercase().split(Regex("[^\\p{L}]+")).mapNotNull { weekday(it) }.distinct()
            // "every other" gives an interval of 2; plain "every", "each" or "on" gives 1.
            val every = if (m.groupValues[1].isNotEmpty()) 2 else 1
            hit(m, Kind.Repeat, 80, Repeats(Repeat(Freq.WEEKLY, every, days = days)))
        },
        // bare "mondays and thursdays"
        rx("(?<![\\p{L}\\p{N}'\u2019])((?:mondays|tuesdays|wednesdays|thursdays|fridays|saturdays|sundays)(?:\\s*(?:,|and|&)\\s*(?:and\\s+)?(?:mondays|tuesdays|wednesdays|thursdays|fridays|saturdays|sundays))*)(?![\\p{L}\\p{N}])") { m ->
            val days = m.groupValues[1].lowercase().split(Regex("[^\\p{L}]+")).mapNotNull { weekday(it) }.distinct()
            // Bare plural day names always repeat weekly with interval 1 on each day listed.
            hit(m, Kind.Repeat, 80, Repeats(Repeat(Freq.WEEKLY, 1, days = days)))
        },

        // bare cadence words: "weekly sync", "monthly review"
        rx("(?<![\\p{L}\\p{N}'\u2019])(daily|weekly|monthly|yearly|annually|bi-?weekly|fortnightly|(?:on\\s+)?weekdays|weeknights|(?:on\\s+)?weekends)(?![\\p{L}\\p{N}])", PhrasesFunction(18)),

        // ordinal monthly ("every 3rd", "every 15th of the month")
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:every|each)\\s+(\\d{1,2})(?:st|nd|rd|th)(?:\\s+(?:day\\s+)?of\\s+(?:the|each|every)\\s+month)?(?![\\p{L}\\p{N}])", PhrasesFunction(29)),

        // <Nth> <weekday> of every/each/the month: "every first Monday of the month"
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:every|each)\\s+(first|second|third|fourth|last|1st|2nd|3rd|4th)\\s+((?:mon(?:day)?|tue(?:s(?:day)?)?|wed(?:nesday|s)?|thu(?:r(?:s(?:day)?)?)?|fri(?:day)?|sat(?:urday)?|sun(?:day)?))(?:\\s+of\\s+(?:the|each|every)\\s+month)?(?![\\p{L}\\p{N}])") { m ->
            val nth = when (m.groupValues[1].lowercase()) {
                "first", "1st" -> 1
                "second", "2nd" -> 2
                "third", "3rd" -> 3
                "fourth", "4th" -> 4
                else -> -1
            }
            // "last" becomes nth -1, which nthWeekday reads as the last such weekday of the month;
            // pri 82 lets this hit beat the plain weekday repeat at 80 on the same words.
            weekday(m.groupValues[2].lowercase())?.let { day ->
                hit(m, Kind.Repeat, 82, Repeats(Repeat(Freq.MONTHLY, 1, days = listOf(day), nth = nth)))
            }
        },

        // count: "three times"
        rx("(?<![\\p{L}\\p{N}'\u2019])(\\d+(?:\\.\\d+)?|an?|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|fifteen|twenty|thirty|forty[- ]five|forty|fifty|sixty|ninety|half an?|a half|a couple(?: of)?|couple(?: of)?|a few|few)\\s+times(?![\\p{L}\\p{N}])") { m ->
            num(m.groupValues[1])?.let { hit(m, Kind.Repeat, 70, Times(it.toInt())) }
        },

        // time ranges: "from 9 to 5"
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:(from|between|at|@)\\s*)?((?:\\d{1,2}(?:[:.]\\d{2})?(?:\\s*(?:a\\.m\\.?|p\\.m\\.?|am|pm)|[ap](?![\\p{L}]))?|noon|midday|midnight))\\s*(-|\u2013|\u2014|to|till|til|until|and)\\s*((?:\\d{1,2}(?:[:.]\\d{2})?(?:\\s*(?:a\\.m\\.?|p\\.m\\.?|am|pm)|[ap](?![\\p{L}]))?|noon|midday|midnight))(?![\\p{L}\\p{N}])") { m ->
            val from = clock(m.groupValues[2].lowercase())
            // Group 3 holds the separator, so the end clock is group 4.
            val to = clock(m.groupValues[4].lowercase())
            // Both ends must parse or the hit is dropped.
            if (from == null || to == null) null else hit(m, Kind.Time, 59, Between(from, to))
        },
        // single times
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:(at|@|by|around|from|starting at|starts at|start at|starting|until|till)\\s*)?((?:\\d{1,2}(?:[:.]\\d{2})?(?:\\s*(?:a\\.m\\.?|p\\.m\\.?|am|pm)|[ap](?![\\p{L}]))?|noon|midday|midnight))(?![/\\-]\\d)(?![\\p{L}\\p{N}])") { m ->
            val clock = clock(m.groupValues[2].lowercase()) ?: return@rx null
            // a bare number with no preposition, meridiem or minutes is not a time
            if (m.groupValues[1].isEmpty() && !clock.word && clock.pm == null && !m.groupValues[2].contains(Regex("[:.]"))) null
            else hit(m, Kind.Time, 55, AtClock(clock, false))
        },
        // "at 3 o'clock"
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:at\\s+)?(\\d{1,2})\\s*o['\u2019]?\\s*clock(?![\\p{L}\\p{N}])") { m ->
            clock(m.groupValues[1])?.let { hit(m, Kind.Time, 56, AtClock(it, true)) }
        },
        // daypart: "in the evening"
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:(?:in the|this|early|late|in the early|in the late)\\s+)?(morning|afternoon|evening|night)(?![\\p{L}\\p{N}])") { m ->
            hit(m, Kind.Time, 40, Part(m.groupValues[1]))
        },

        // bounded duration: "for two hours", "for an hour and a half"
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:for\\s+)(\\d+(?:\\.\\d+)?|an?|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|fifteen|twenty|thirty|forty[- ]five|forty|fifty|sixty|ninety|half an?|a half|a couple(?: of)?|couple(?: of)?|a few|few)\\s*(hours?|hrs?|h|minutes?|mins?|m|days?|weeks?|months?)(\\s+and\\s+a\\s+half)?(?![\\p{L}\\p{N}])") { m ->
            num(m.groupValues[1])?.let { n ->
                // "and a half" adds 0.5 before converting, so "an hour and a half" is 90 minutes.
                val amount = if (m.groupValues[3].isNotEmpty()) n + 0.5 else n
                // The unit is lowercased so the prefix checks below work for any case; "m" and
                // "min..." are minutes while "mo..." is months.
                val unit = m.groupValues[2].lowercase()
                // Hours and minutes give the length in minutes; days, weeks and months in days.
                val minutes = if (unit.startsWith("h") || unit.startsWith("m") && !unit.startsWith("mo")) minutesOf(amount, unit) else null
                // Days are truncated after scaling: "for 2 weeks" gives 14 days, "for a month" 30
                // days, and minutes stay null for these units.
                val days = when {
                    unit.startsWith("d") -> amount.toInt()
                    unit.startsWith("w") -> (amount * 7).toInt()
                    unit.startsWith("mo") -> (amount * 30).toInt()
                    else -> null
                }
                // pri 60 lets a duration beat a single time (55) or a range (59) on the same
                // words.
                hit(m, Kind.Time, 60, Lasting(minutes, days, unit, amount))
            }
        },
        // clock duration: "for 1h 30m"
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:for\\s+)?(\\d{1,2})\\s*(?:h|hours?|hrs?)\\s*(?:and\\s+)?(\\d{1,2})\\s*(?:m|mins?|minutes?)(?![\\p{L}\\p{N}])", PhrasesFunction(8)),
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:for\\s+)?all[- ]?day(?:\\s+long)?(?![\\p{L}\\p{N}])", PhrasesFunction(10)),

        // dates: relative, weekdays, explicit
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:(?:on|for)\\s+)?(the day after tomorrow|day after tomorrow|today|tonight|tomorrow|tmrw|tmr|tomorow|tommorow|tommorrow|2moro|2day|yesterday)(?![\\p{L}\\p{N}])", PhrasesFunction(11)),
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:(on|this|next|coming|this coming|the following|following|last)\\s+)?((?:mon(?:day)?|tue(?:s(?:day)?)?|wed(?:nesday|s)?|thu(?:r(?:s(?:day)?)?)?|fri(?:day)?|sat(?:urday)?|sun(?:day)?))(?![\\p{L}\\p{N}])", PhrasesFunction(12)),
        rx("(?<![\\p{L}\\p{N}'\u2019])(this|next|the following|following|coming|this coming)\\s+(week|weekend|month|year)(?![\\p{L}\\p{N}])", PhrasesFunction(13)),
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:(?:on|over|for|at)\\s+)?the\\s+weekend(?![\\p{L}\\p{N}])", PhrasesFunction(14)),
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:(?:by|at|on)\\s+)?(?:the\\s+)?end\\s+of\\s+(?:the\\s+|this\\s+)?(week|month)(?![\\p{L}\\p{N}])", PhrasesFunction(15)),

        // relative: "in 10 minutes", "in two weeks"
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:in|within)\\s+(\\d+(?:\\.\\d+)?|an?|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|fifteen|twenty|thirty|forty[- ]five|forty|fifty|sixty|ninety|half an?|a half|a couple(?: of)?|couple(?: of)?|a few|few)\\s*(minutes?|mins?|hours?|hrs?|days?|weeks?|months?|years?)(?![\\p{L}\\p{N}])", PhrasesFunction(16)),
        // "3 days from today", "2 weeks from tomorrow"
        rx("(?<![\\p{L}\\p{N}'\u2019])(\\d+(?:\\.\\d+)?|an?|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|fifteen|twenty|thirty|forty[- ]five|forty|fifty|sixty|ninety|half an?|a half|a couple(?: of)?|couple(?: of)?|a few|few)\\s*(days?|weeks?|months?)\\s+(?:from|after)\\s+(today|now|tomorrow|(?:mon(?:day)?|tue(?:s(?:day)?)?|wed(?:nesday|s)?|thu(?:r(?:s(?:day)?)?)?|fri(?:day)?|sat(?:urday)?|sun(?:day)?))(?![\\p{L}\\p{N}])", PhrasesFunction(17)),

        // explicit dates: "Oct 3", "April 17th - 20th"
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:(?:on|from)\\s+)?(?:(?:mon(?:day)?|tue(?:s(?:day)?)?|wed(?:nesday|s)?|thu(?:r(?:s(?:day)?)?)?|fri(?:day)?|sat(?:urday)?|sun(?:day)?),?\\s+)?(?:the\\s+)?(jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|june?|july?|aug(?:ust)?|sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\.?\\s+(\\d{1,2})(?:st|nd|rd|th)?(?:,?\\s+(\\d{4}))?(?:\\s*(?:-|\u2013|\u2014|to|through|thru|until|till)\\s*(?:(jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|june?|july?|aug(?:ust)?|sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\.?\\s+)?(\\d{1,2})(?:st|nd|rd|th)?(?:,?\\s+(\\d{4}))?)?(?![\\p{L}\\p{N}])", PhrasesFunction(19)),
        // "27th of Feb"
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:(?:on|from)\\s+)?(?:the\\s+)?(\\d{1,2})(?:st|nd|rd|th)?\\s+(?:of\\s+)?(jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|june?|july?|aug(?:ust)?|sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)(?:,?\\s+(\\d{4}))?(?![\\p{L}\\p{N}])", PhrasesFunction(20)),
        // numeric ranges: 10/3 - 10/5
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:(?:on|from)\\s+)?(\\d{1,2})/(\\d{1,2})(?:/(\\d{4}|\\d{2}))?\\s*(?:-|\u2013|\u2014|to|through|thru|until|till)\\s*(\\d{1,2})/(\\d{1,2})(?:/(\\d{4}|\\d{2}))?(?![\\p{N}/])", PhrasesFunction(22)),
        // numeric: 10/3
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:(?:on|from)\\s+)?(\\d{1,2})/(\\d{1,2})(?:/(\\d{4}|\\d{2}))?(?![\\p{N}/])", PhrasesFunction(23)),
        // y-m-d
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:on\\s+)?(\\d{4})-(\\d{1,2})-(\\d{1,2})(?![\\p{L}\\p{N}])", PhrasesFunction(24)),
        // ordinal alone: "the 3rd"
        rx("(?<![\\p{L}\\p{N}'\u2019])(?:(?:on\\s+)?the|on)\\s+(\\d{1,2})(?:st|nd|rd|th)(?![\\p{L}\\p{N}])", PhrasesFunction(25)),
    )

    /**
     * The Monday to Friday set used by "every weekday".
     */
    val WEEKDAYS = listOf(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY)

    /** Holidays: each resolves to its date in a given year. */
    val HOLIDAYS: List<Pair<Regex, (Int) -> LocalDate?>> = listOf(
        Regex("(?<![\\p{L}\\p{N}'\u2019])christmas\\s+eve(?![\\p{L}\\p{N}])") to { year: Int -> dateOf(year, Month.DECEMBER, 24) },
        Regex("(?<![\\p{L}\\p{N}'\u2019])(?:christmas|xmas)(?:\\s+day)?(?![\\p{L}\\p{N}])") to { year: Int -> dateOf(year, Month.DECEMBER, 25) },
        Regex("(?<![\\p{L}\\p{N}'\u2019])new\\s+year['\u2019]?s\\s+eve(?![\\p{L}\\p{N}])") to { year: Int -> dateOf(year, Month.DECEMBER, 31) },
        Regex("(?<![\\p{L}\\p{N}'\u2019])new\\s+year['\u2019]?s(?:\\s+day)?(?![\\p{L}\\p{N}])") to { year: Int -> dateOf(year, Month.JANUARY, 1) },
        Regex("(?<![\\p{L}\\p{N}'\u2019])valentine['\u2019]?s(?:\\s+day)?(?![\\p{L}\\p{N}])") to { year: Int -> dateOf(year, Month.FEBRUARY, 14) },
        Regex("(?<![\\p{L}\\p{N}'\u2019])st\\.?\\s+patrick['\u2019]?s(?:\\s+day)?(?![\\p{L}\\p{N}])") to { year: Int -> dateOf(year, Month.MARCH, 17) },
        Regex("(?<![\\p{L}\\p{N}'\u2019])halloween(?![\\p{L}\\p{N}])") to { year: Int -> dateOf(year, Month.OCTOBER, 31) },
        Regex("(?<![\\p{L}\\p{N}'\u2019])(?:independence\\s+day|(?:the\\s+)?fourth\\s+of\\s+july)(?![\\p{L}\\p{N}])") to { year: Int -> dateOf(year, Month.JULY, 4) },
        Regex("(?<![\\p{L}\\p{N}'\u2019])veterans['\u2019]?\\s+day(?![\\p{L}\\p{N}])") to { year: Int -> dateOf(year, Month.NOVEMBER, 11) },
        // floating US holidays
        Regex("(?<![\\p{L}\\p{N}'\u2019])thanksgiving(?![\\p{L}\\p{N}])") to { year: Int -> nthWeekday(year, Month.NOVEMBER, DayOfWeek.THURSDAY, 4) },
        Regex("(?<![\\p{L}\\p{N}'\u2019])mother['\u2019]?s\\s+day(?![\\p{L}\\p{N}])") to { year: Int -> nthWeekday(year, Month.MAY, DayOfWeek.SUNDAY, 2) },
        Regex("(?<![\\p{L}\\p{N}'\u2019])father['\u2019]?s\\s+day(?![\\p{L}\\p{N}])") to { year: Int -> nthWeekday(year, Month.JUNE, DayOfWeek.SUNDAY, 3) },
        Regex("(?<![\\p{L}\\p{N}'\u2019])memorial\\s+day(?![\\p{L}\\p{N}])") to { year: Int -> nthWeekday(year, Month.MAY, DayOfWeek.MONDAY, -1) },
        Regex("(?<![\\p{L}\\p{N}'\u2019])labou?r\\s+day(?![\\p{L}\\p{N}])") to { year: Int -> nthWeekday(year, Month.SEPTEMBER, DayOfWeek.MONDAY, 1) },
        Regex("(?<![\\p{L}\\p{N}'\u2019])(?:mlk|martin\\s+luther\\s+king(?:\\s+jr\\.?)?)\\s+day(?![\\p{L}\\p{N}])") to { year: Int -> nthWeekday(year, Month.JANUARY, DayOfWeek.MONDAY, 3) },
        Regex("(?<![\\p{L}\\p{N}'\u2019])presidents['\u2019]?\\s+day(?![\\p{L}\\p{N}])") to { year: Int -> nthWeekday(year, Month.FEBRUARY, DayOfWeek.MONDAY, 3) },
        Regex("(?<![\\p{L}\\p{N}'\u2019])good\\s+friday(?![\\p{L}\\p{N}])") to { year: Int -> easter(year).minusDays(2) },
        Regex("(?<![\\p{L}\\p{N}'\u2019])easter(?:\\s+sunday)?(?![\\p{L}\\p{N}])") to { year: Int -> easter(year) },
    )

    /**
     * Each meal word paired with the time of day it stands for, such as lunch at 12:00.
     */
    val MEALS: List<Pair<Regex, LocalTime>> = listOf(
        Regex("(?<![\\p{L}\\p{N}'\u2019])breakfast(?![\\p{L}\\p{N}])") to LocalTime.of(8, 0),
        Regex("(?<![\\p{L}\\p{N}'\u2019])brunch(?![\\p{L}\\p{N}])") to LocalTime.of(11, 0),
        Regex("(?<![\\p{L}\\p{N}'\u2019])lunch(?![\\p{L}\\p{N}])") to LocalTime.of(12, 0),
        Regex("(?<![\\p{L}\\p{N}'\u2019])(?:dinner|supper)(?![\\p{L}\\p{N}])") to LocalTime.of(18, 0),
    )

    /**
     * Ends a place after "in": a connector word between whitespace, a comma, semicolon or opening
     * parenthesis, or a dash with spaces on both sides.
     */
    val STOPS = Regex("\\s+(?:with|w/|about|re|regarding|to\\s+discuss|for|and\\s+then|on|from|then)\\s|[,;(]|\\s[-\u2013\u2014]\\s")
    /**
     * Like STOPS but without the comma, so a place after "at" can run past commas; findPlace then
     * decides per comma segment whether the address goes on.
     */
    val PLACE_STOPS = Regex("\\s+(?:with|w/|about|re|regarding|to\\s+discuss|for|and\\s+then|on|from|then)\\s|[;(]|\\s[-\u2013\u2014]\\s")
    /**
     * Text inside straight or curly double quotes, at least one character long.
     */
    val QUOTED = Regex("\"[^\"]+\"|\u201c[^\u201d\"]+\u201d")
    /**
     * Matches only whole words, ignoring case; title strips such words from both ends of what is
     * left.
     */
    val DANGLING = Regex("(?i)^(?:on|at|for|from|by|this|next|the|every|each|@|,|-|\u2013|\u2014|starting|until|in|of)$")

    /**
     * Noon and midday give 12:00 marked pm and as a word, midnight gives 0:00 as a word, and
     * anything else must match CLOCK_ONE. "7:30p" gives Clock(7, 30, true, false), "13pm" is null
     * because a meridiem needs hours 1 to 12, "24" is accepted as Clock(24, 0, null, false) and
     * "9:75" is null.
     */
    fun clock(s: String): Clock? {
        val t = s.trim()
        when (t) {
            "noon", "midday" -> return Clock(12, 0, true, true)
            "midnight" -> return Clock(0, 0, false, true)
        }
        val m = CLOCK_ONE.matchEntire(t) ?: return null
        val h = m.groupValues[1].toInt()
        val min = m.groupValues[2].toIntOrNull() ?: 0
        // Null marks a missing meridiem, kept apart from am; "a", "am" and "a.m." all give false.
        val pm = m.groupValues[3].takeIf { it.isNotEmpty() }?.startsWith("p")
        if (min > 59) return null
        if (pm != null && (h < 1 || h > 12)) return null
        if (pm == null && h > 24) return null
        return Clock(h, min, pm, false)
    }

    /** A valid date or null; without a year, a leap year is used so Feb 29 survives. */
    fun dateOf(year: Int?, month: Month, day: Int): LocalDate? =
        runCatching { LocalDate.of(year ?: 2000, month, day) }.getOrNull()

    // Anonymous Gregorian algorithm.
    fun easter(y: Int): LocalDate {
        // Anonymous Gregorian computus: for 2024, h is 4, l is 5 and mo is 0, so (4 + 5 + 114)
        // gives month 123 / 31 = 3 and day 123 % 31 + 1 = 31, which is March 31.
        val a = y % 19; val b = y / 100; val c = y % 100
        val d = b / 4; val e = b % 4; val f = (b + 8) / 25; val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30; val i = c / 4; val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7; val mo = (a + 11 * h + 22 * l) / 451
        return LocalDate.of(y, Month.of((h + l - 7 * mo + 114) / 31),
            ((h + l - 7 * mo + 114) % 31) + 1)
    }

    /** A place after "at"/"@", or a capitalized name after "in": its span and cleaned-up name. */
    fun findPlace(text: String, masked: String, entities: List<Pair<Int, Int>>): Triple<Int, Int, String>? {
        // masked is searched and text is read with the same indexes, so both strings must have
        // equal length and aligned positions. entities are half-open (start, end) spans already
        // claimed.
        for (m in Regex("(?<![\\p{L}\\p{N}'\u2019])(?:at\\s+|@\\s*)(?=\\S)").findAll(masked)) {
            val first = m.range.first
            // An "at" that begins inside a claimed span belongs to that span and is skipped.
            if (entities.any { first >= it.first && first < it.second }) continue
            val idx = m.range.last + 1
            if (idx >= masked.length) continue
            // The place ends at whichever comes first: the start of the next claimed span, the
            // first PLACE_STOPS match, or the end of the text.
            var end = entities.filter { it.first >= idx }.minOfOrNull { it.first } ?: masked.length
            val stop = PLACE_STOPS.find(masked, idx)
            if (stop != null && stop.range.first < end) end = stop.range.first
            // A comma followed by one to four capitalized words, numbers or #tags continues the address.
            var cut = masked.indexOf(',', idx)
            while (cut in idx until end) {
                val after = cut + 1
                var segmentEnd = text.indexOf(',', after)
                if (segmentEnd < 0 || segmentEnd > end) segmentEnd = end
                val words = text.substring(after, segmentEnd).trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                if (words.size !in 1..4 || !words.all { it.first().isUpperCase() || it.first().isDigit() || it.first() == '#' }) break
                cut = masked.indexOf(',', after)
            }
            // When no comma stopped the loop inside the range, the place runs to end.
            if (cut !in idx until end) cut = end
            val raw = text.substring(idx, cut)
            val phrase = raw.trim().trimEnd('.', ',', '!', '?', ';', ':')
            // Empty text or a short number such as "at 10" is not taken as a place, and the next
            // "at" is tried.
            if (phrase.isEmpty() || phrase[0].isDigit() && phrase.length <= 2) continue
            // placeEnd is measured after trimming trailing whitespace and punctuation, so a final
            // "." or "," stays in the title text.
            val placeEnd = raw.trimEnd().trimEnd('.', ',', '!', '?', ';', ':').length + idx
            // Quotes are removed, whitespace runs collapsed, a leading "the" dropped and the first
            // letter capitalised. The returned span starts at the "at" or "@" itself, so the
            // preposition leaves the title too.
            val place = phrase.replace(Regex("[\"\u201c\u201d]"), "").trim()
                .replace(Regex("\\s+"), " ").replace(Regex("^(?i)the\\s+"), "")
            return Triple(first, placeEnd, place.replaceFirstChar { if (it.isLowerCase()) it.titlecaseChar() else it })
        }
        // "in <Capitalized>" (Berlin, San Francisco)
        for (m in Regex("(?<![\\p{L}\\p{N}'\u2019])in\\s+(?=[A-Z])").findAll(text)) {
            val first = m.range.first
            if (masked[first] == '\u0001') continue
            if (entities.any { first >= it.first && first < it.second }) continue
            val start = m.range.last + 1
            var end = entities.filter { it.first >= start }.minOfOrNull { it.first } ?: masked.length
            val stop = STOPS.find(masked, start)
            if (stop != null && stop.range.first < end) end = stop.range.first
            val slice = text.substring(start, end).trim().trimEnd('.', ',', '!', '?')
            // Only the leading run of capitalised words is kept, so "in San Francisco next week"
            // gives "San Francisco".
            val words = slice.split(Regex("\\s+")).takeWhile { it.firstOrNull()?.isUpperCase() == true }
            val name = words.joinToString(" ")
            if (name.isEmpty()) continue
            // A short capitalized month or weekday name is a date word, not a place.
            if (month(name.lowercase()) != null && name.length <= 9) continue
            if (weekday(name.lowercase()) != null && name.length <= 9) continue
            // The span covers "in" through the last kept word.
            return Triple(first, start + name.length, name)
        }
        // Null when neither an "at" place nor an "in" place is found.
        return null
    }

    /**
     * MatchResult.range is inclusive, so 1 is added to make end exclusive.
     */
    fun hit(m: MatchResult, kind: Kind, pri: Int, what: Any): Hit =
        Hit(m.range.first, m.range.last + 1, kind, pri, what)

    /**
     * Converts an amount to whole minutes by unit prefix: (1.5, "hours") gives 90 and (2, "days")
     * gives 2880. A "mo..." unit gives null, and toInt truncates, so half a minute is 0.
     */
    fun minutesOf(d: Double, unit: String): Int? {
        val minutes = when {
            unit.startsWith("m") && !unit.startsWith("mo") -> d
            unit.startsWith("h") -> d * 60
            unit.startsWith("d") -> d * 1440
            unit.startsWith("w") -> d * 10080
            else -> null
        }
        return minutes?.toInt()
    }

    /**
     * Matches on the first three letters of lowercase input, so "sep", "sept" and "september" all
     * give September; anything shorter or unknown gives null.
     */
    fun month(s: String): Month? = when (s.take(3)) {
        "apr" -> Month.APRIL
        "aug" -> Month.AUGUST
        "dec" -> Month.DECEMBER
        "feb" -> Month.FEBRUARY
        "jan" -> Month.JANUARY
        "jul" -> Month.JULY
        "jun" -> Month.JUNE
        "mar" -> Month.MARCH
        "may" -> Month.MAY
        "nov" -> Month.NOVEMBER
        "oct" -> Month.OCTOBER
        "sep" -> Month.SEPTEMBER
        else -> null
    }

    /** The n-th [day] of the month; n <= 0 means the last one. */
    fun nthWeekday(year: Int, month: Month, day: DayOfWeek, n: Int): LocalDate =
        LocalDate.of(year, month, 1)
            .with(if (n > 0) TemporalAdjusters.dayOfWeekInMonth(n, day) else TemporalAdjusters.lastInMonth(day))

    /**
     * Hyphens become spaces, so "forty-five" matches "forty five" and gives 45. Digit strings such
     * as "2.5" are parsed first, and an unknown word gives null, which drops the hit in rules that
     * use ?.let.
     */
    fun num(s: String): Double? {
        val t = s.trim().replace('-', ' ')
        t.toDoubleOrNull()?.let { return it }
        return when (t) {
            "a half", "half a", "half an" -> 0.5
            "a", "an", "one" -> 1.0
            "two", "couple", "a couple", "couple of", "a couple of" -> 2.0
            "three", "few", "a few" -> 3.0
            "four" -> 4.0
            "five" -> 5.0
            "six" -> 6.0
            "seven" -> 7.0
            "eight" -> 8.0
            "nine" -> 9.0
            "ten" -> 10.0
            "eleven" -> 11.0
            "twelve" -> 12.0
            "fifteen" -> 15.0
            "twenty" -> 20.0
            "thirty" -> 30.0
            "forty" -> 40.0
            "forty five" -> 45.0
            "fifty" -> 50.0
            "sixty" -> 60.0
            "ninety" -> 90.0
            else -> null
        }
    }

    /**
     * An explicit startAt wins outright, ending after minutes or 60 by default. Otherwise the
     * start time and day are settled first, repeats then move the day to the first matching
     * occurrence, and finally either a whole-day span or a timed span is built.
     */
    fun plan(phrase: Phrase, now: LocalDateTime): Plan {
        val today = now.toLocalDate()
        val minutes = phrase.minutes
        val startAt = phrase.startAt
        if (startAt != null) {
            return Plan(startAt, startAt.plusMinutes((minutes ?: 60).toLong()), false, phrase.repeat, null)
        }
        val hint = phrase.hint
        var lastDate = phrase.lastDate
        val allDay = phrase.allDay
        val days = phrase.days
        var start = phrase.start
            ?: if (!allDay && lastDate == null && (days == null || minutes != null)) hint else null
        var repeat = phrase.repeat
        val date = phrase.date
        // With no start time, any date, all-day flag, last date or day count makes the event
        // whole-day, as does a repeat without a hint; "Oct 3" alone becomes an all-day event.
        val whole = start == null &&
            (date != null || allDay || lastDate != null || days != null || repeat != null && hint == null)
        var day = date ?: today
        // At 14:20 the next hour is 15:00 today. At 22:40 it is 23:00, which is not before 23, so
        // the event moves to 9:00 tomorrow. At 23:30 the next hour falls on tomorrow, which also
        // gives 9:00 tomorrow.
        if (start == null && !whole) {
            // nothing said about time: the next full hour today, else 9:00 tomorrow
            val next = now.truncatedTo(ChronoUnit.HOURS).plusHours(1)
            if (next.toLocalDate() == today && next.hour < 23) {
                start = next.toLocalTime()
            } else {
                day = today.plusDays(1)
                start = LocalTime.of(9, 0)
            }
        } else if (start != null && date == null && repeat == null && LocalDateTime.of(today, start) < now) {
            day = today.plusDays(1)
        }
        if (repeat != null) {
            // Occurrences are counted from tomorrow when an undated time has already passed today,
            // otherwise from the date or today.
            val from = if (date == null && start != null && LocalDateTime.of(today, start) < now) today.plusDays(1)
                else date ?: today
            val weekdays = repeat.days
            val nth = repeat.nth
            // The nth weekday is taken in from's month, or in the next month if already past. From
            // 2024-03-10, the first Monday is March 4, which is earlier, so it becomes April 1.
            if (nth != null && weekdays.isNotEmpty()) {
                day = nthWeekday(from.year, from.month, weekdays.first(), nth)
                if (day < from) {
                    val nextMonth = from.plusMonths(1)
                    day = nthWeekday(nextMonth.year, nextMonth.month, weekdays.first(), nth)
                }
            } else if (weekdays.isNotEmpty()) {
                // Seven consecutive days cover every weekday, so first always finds the earliest
                // listed day on or after from.
                day = (0L..6L).map { from.plusDays(it) }.first { it.dayOfWeek in weekdays }
            } else {
                // A month day already past moves to the next month, and months too short are
                // skipped. For day 31 from 2024-04-05, April has no 31st, so the date is May 31.
                val monthDay = repeat.monthDay
                if (monthDay != null) {
                    var month = YearMonth.from(from)
                    if (monthDay < from.dayOfMonth) month = month.plusMonths(1)
                    while (!month.isValidDay(monthDay)) month = month.plusMonths(1)
                    day = month.atDay(monthDay)
                } else {
                    day = from
                }
            }
        } else if (allDay || whole) {
            // An all-day or whole-day event without a repeat whose title mentions a birthday or
            // anniversary (any case) repeats yearly.
            if (Regex("(?i)(?<![\\p{L}])(birthday|bday|b-day|anniversary)(?![\\p{L}])").containsMatchIn(phrase.title)) {
                repeat = Repeat(Freq.YEARLY)
            }
        }
        if (whole) {
            // A last date before the resolved day is dropped, so the length falls back to days or
            // one day.
            if (lastDate != null && lastDate < day) lastDate = null
            // A day count of 0 or less still gives one day. From Oct 3 with days 3, last is Oct 5
            // and the end below is Oct 6 at midnight, exclusive.
            val last = lastDate ?: day.plusDays(((days ?: 1) - 1).toLong().coerceAtLeast(0L))
            return Plan(day.atStartOfDay(), last.plusDays(1).atStartOfDay(), true, repeat, phrase.vague)
        }
        // start cannot be null here: the default branch set it, and whole-day events have already
        // returned.
        val begin = LocalDateTime.of(day, start!!)
        val end = phrase.end
        val finish = when {
            // An end time at or before the start rolls into the next day, so 22:00 to 01:00 ends
            // at 01:00 the following day.
            end != null -> LocalDateTime.of(day, end).let { if (it <= begin) it.plusDays(1) else it }
            minutes != null -> begin.plusMinutes(minutes.toLong())
            days != null -> begin.plusDays(days.toLong())
            else -> begin.plusMinutes(60)
        }
        return Plan(begin, finish, false, repeat, phrase.vague)
    }

    /** The date (and optional last date and vagueness) a date hit points to. */
    fun readDayOf(today: LocalDate, weekStart: DayOfWeek, dayFirst: Boolean, hit: Hit): Triple<LocalDate, LocalDate?, Vague?>? {
        // Each payload type resolves relative to today. The middle value is a last date for ranges
        // and the third a vagueness mark, and any payload not listed gives null.
        return when (val what = hit.what) {
            is RelDay -> Triple(today.plusDays(what.days.toLong()), null, null)
            is OnWeekday -> Triple(weekdayDate(today, what.day, what.which, weekStart), null, null)
            is WeekRef -> when (what.unit) {
                "weekend" -> {
                    // saturday is yesterday on a Sunday, else this or the next Saturday. On
                    // Wednesday 2024-03-13 "this weekend" is March 16 and any other which is March
                    // 23; on a Sunday "this weekend" is today.
                    val saturday = if (today.dayOfWeek == DayOfWeek.SUNDAY) today.minusDays(1)
                        else today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY))
                    if (what.which == "this") Triple(if (today.dayOfWeek != DayOfWeek.SUNDAY) saturday else today, null, Vague.Weekend)
                    else Triple(saturday.plusWeeks(1), null, Vague.Weekend)
                }
                "month" ->
                    if (what.which == "this") Triple(today, null, Vague.Month)
                    else Triple(today.plusMonths(1).withDayOfMonth(1), null, Vague.Month)
                "week" ->
                    if (what.which == "this") Triple(today, null, Vague.Week)
                    else Triple(startOfWeek(today, weekStart).plusWeeks(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY)), null, Vague.Week)
                else ->
                    if (what.which == "this") Triple(today, null, null)
                    else Triple(today.plusYears(1).withDayOfYear(1), null, null)
            }
            is EndOf -> {
                // End of week is this week's Friday, today if today is Friday; any other unit
                // gives the last day of the current month.
                val date = if (what.unit == "week") weekdayDate(today, DayOfWeek.FRIDAY, "this", weekStart)
                    else today.with(TemporalAdjusters.lastDayOfMonth())
                Triple(date, null, null)
            }
            is InTime -> when {
                // n is truncated, so "in 1.5 days" is tomorrow; minutes and hours match no branch
                // and give null.
                what.unit.startsWith("d") -> Triple(today.plusDays(what.n.toLong()), null, null)
                what.unit.startsWith("w") -> Triple(today.plusDays((what.n * 7).toLong()), null, null)
                what.unit.startsWith("mo") -> Triple(today.plusMonths(what.n.toLong()), null, null)
                what.unit.startsWith("y") -> Triple(today.plusYears(what.n.toLong()), null, null)
                else -> null
            }
            is FromDay -> {
                // A weekday base means its next occurrence after today; an unknown base word falls
                // back to today.
                val base = when (what.base) {
                    "today", "now" -> today
                    "tomorrow" -> today.plusDays(1)
                    else -> weekday(what.base)?.let { weekdayDate(today, it, null, weekStart) } ?: today
                }
                val n = what.n.toLong()
                // Only the first letter picks the unit: 'd' days, 'w' weeks, anything else months.
                val date = when (what.unit.first()) {
                    'd' -> base.plusDays(n)
                    'w' -> base.plusWeeks(n)
                    else -> base.plusMonths(n)
                }
                Triple(date, null, null)
            }
            is OnDate -> {
                // Without a written year, the date moves to this or a later year and last is
                // placed in that year. It goes one year further if it would fall before date, so
                // "Dec 30 - Jan 2" ends on Jan 2 of the next year.
                var date = what.date
                var last = what.last
                if (!what.yearGiven) {
                    date = sameYearOrNext(date, today)
                    last = last?.let {
                        val same = withYear(date.year, it)
                        if (same < date) withYear(date.year + 1, it) else same
                    }
                }
                Triple(date, last, null)
            }
            is Numeric -> readDayOfFigures(dayFirst, what, today.year)?.let { found ->
                val date = if (what.year == null) sameYearOrNext(found, today) else found
                val to = what.to
                val last = if (to != null) {
                    readDayOfFigures(dayFirst, to, date.year)?.let { if (to.year == null && it < date) it.plusYears(1) else it }
                } else null
                Triple(date, last?.takeIf { it > date }, null)
            }
            is OnOrdinal -> {
                // The same rule as a monthly day: this month unless the day is past, then the
                // first later month long enough to hold it.
                var month = YearMonth.from(today)
                if (what.day < today.dayOfMonth) month = month.plusMonths(1)
                while (!month.isValidDay(what.day)) month = month.plusMonths(1)
                Triple(month.atDay(what.day), null, null)
            }
            else -> null
        }
    }

    /** The date written as figures; a first number above 12 is taken as the day. */
    fun readDayOfFigures(dayFirst: Boolean, d: Numeric, year: Int): LocalDate? {
        // dayFirst swaps the two numbers; a month above 12 with a day of 12 or less is swapped
        // back. With dayFirst false, "25/12" gives December 25, and an impossible date such as
        // 2/30 gives null.
        val (month, day) = if (dayFirst) d.b to d.a else d.a to d.b
        val (mm, dd) = if (month > 12 && day <= 12) day to month else month to day
        return runCatching { LocalDate.of(d.year ?: year, mm, dd) }.getOrNull()
    }

    /** The time of day a clock means; without am/pm, after [after] if given, else by the context flags. */
    fun readClock(evening: Boolean, morning: Boolean, clock: Clock, after: LocalTime?): LocalTime {
        // With an explicit meridiem or a word clock, 3pm gives 15:00, 12am gives 0:00 and 12pm
        // stays 12:00.
        val h = clock.h
        val m = clock.m
        val pm = clock.pm
        if (!clock.word && pm == null) {
            // Hour 0 and hours 13 to 24 skip the guessing and are read on a 24-hour clock, 24
            // becoming 0.
            if (h != 0 && h <= 12) {
                if (after != null) {
                    val am = LocalTime.of(h % 12, m)
                    // The am or pm reading that falls after the given time is chosen, else the am
                    // reading. After 10:00 a bare "2" gives 14:00; after 15:00 it gives 02:00.
                    return listOf(am, LocalTime.of(h % 12 + 12, m)).firstOrNull { it > after } ?: am
                }
                // Evening context makes every hour pm. Morning context keeps all but 12 in the
                // morning. With neither, 1 to 7 and 12 count as afternoon, so "3" is 15:00 and "9"
                // is 09:00.
                val hour = if (evening || (if (morning) h == 12 else h in 1..7 || h == 12)) {
                    if (h == 12) 12 else h + 12
                } else if (h != 12) h else 0
                return LocalTime.of(hour, m)
            }
            return LocalTime.of(h % 24, m)
        }
        val hour = if (pm == true && h < 12) h + 12 else if (pm == false && h == 12) 0 else h % 24
        // The modulo keeps the result inside 0 to 23.
        return LocalTime.of(hour % 24, m)
    }

    /**
     * The reader's result is cast to Hit?, so a reader returning anything other than a Hit or null
     * fails with a ClassCastException when the pattern matches.
     */
    fun rx(s: String, function: (MatchResult) -> Any?): Rx = Rx(Regex(s)) { function(it) as Hit? }

    /** The same month and day this year if not past, else in one of the following years. */
    fun sameYearOrNext(date: LocalDate, today: LocalDate): LocalDate {
        // Tries this year and the next seven for the first date on or after today, which lets Feb
        // 29 reach the next leap year: from 2025-03-01 it gives 2028-02-29.
        for (year in today.year until today.year + 8) {
            val candidate = runCatching { LocalDate.of(year, date.month, date.dayOfMonth) }.getOrNull()
            if (candidate != null && candidate >= today) return candidate
        }
        // When no candidate fits, this year's date is used, or today if that date does not exist.
        return runCatching { LocalDate.of(today.year, date.month, date.dayOfMonth) }.getOrNull() ?: today
    }

    /**
     * Steps back to the most recent week-start day, today included. For Wednesday (value 3) and a
     * Sunday start (value 7), (3 - 7 + 7) % 7 is 3, so it goes back three days to Sunday.
     */
    fun startOfWeek(d: LocalDate, week: DayOfWeek): LocalDate =
        d.minusDays(((d.dayOfWeek.value - week.value + 7) % 7).toLong())

    /** The text left after cutting out the matched spans, trimmed of dangling words. */
    fun title(text: String, spans: List<Pair<Int, Int>>, people: Triple<*, *, List<String>?>?): String {
        // spans must be sorted by start. A span starting before the current position overlaps the
        // one just cut and only pushes the position further.
        val builder = StringBuilder()
        var at = 0
        for ((from, to) in spans) {
            if (from < at) {
                at = maxOf(at, to)
                continue
            }
            builder.append(text, at, from)
            // Each cut span leaves a space so the words on either side do not join.
            builder.append(' ')
            at = to
        }
        if (at < text.length) builder.append(text, at, text.length)
        // Tokens made only of commas, semicolons or colons are dropped before trimming.
        val words = builder.toString().split(Regex("\\s+"))
            .filter { it.isNotEmpty() && !Regex("[,;:]+").matches(it) }
            .toMutableList()
        // Dangling words are stripped from the end first, ignoring a trailing comma or period,
        // then from the start.
        while (words.isNotEmpty() && DANGLING.matches(words.last().trimEnd(',', '.'))) words.removeAt(words.lastIndex)
        while (words.isNotEmpty() && DANGLING.matches(words.first())) words.removeAt(0)
        var result = words.joinToString(" ").replace(Regex("[\"\u201c\u201d]"), "")
            .replace(Regex("\\s+"), " ").trim().trimEnd(',', ';', '-', '\u2013', ':')
        // Each person's name not starting with "my", "the" or "a" is recapitalised word by word
        // wherever it stands as a whole word; escaping makes both the pattern and the replacement
        // literal, so "sam lee" becomes "Sam Lee".
        people?.third?.forEach { name ->
            if (!name.startsWith("my ", true) && !name.startsWith("the ", true) && !name.startsWith("a ", true)) {
                val cased = name.split(' ').joinToString(" ") { it.replaceFirstChar { c -> c.titlecaseChar() } }
                result = Regex("(?<![\\p{L}])" + Regex.escape(name) + "(?![\\p{L}])")
                    .replace(result, Regex.escapeReplacement(cased))
            }
        }
        return result.replaceFirstChar { if (it.isLowerCase()) it.titlecaseChar() else it }
    }

    /**
     * Matches on the first two letters of lowercase input, so "th", "thu" and "thursday" all give
     * Thursday; anything else gives null.
     */
    fun weekday(s: String): DayOfWeek? = when (s.take(2)) {
        "mo" -> DayOfWeek.MONDAY
        "tu" -> DayOfWeek.TUESDAY
        "we" -> DayOfWeek.WEDNESDAY
        "th" -> DayOfWeek.THURSDAY
        "fr" -> DayOfWeek.FRIDAY
        "sa" -> DayOfWeek.SATURDAY
        "su" -> DayOfWeek.SUNDAY
        else -> null
    }

    /**
     * With a Monday week start on Wednesday 2024-03-13, "next Friday" is the following week's
     * Monday March 18 plus 4 days, March 22. "this Friday" and a bare "Friday" are March 15, and
     * "last Friday" is March 8.
     */
    fun weekdayDate(today: LocalDate, day: DayOfWeek, which: String?, week: DayOfWeek): LocalDate = when (which) {
        "the following", "following", "next" -> startOfWeek(today, week).plusWeeks(1).plusDays(((day.value - week.value + 7) % 7).toLong())
        "coming", "this", "this coming" -> today.with(TemporalAdjusters.nextOrSame(day))
        "last" -> today.with(TemporalAdjusters.previous(day))
        else -> today.with(TemporalAdjusters.next(day))   // bare "Monday" is the next one after today
    }

    /**
     * LocalDate.withYear moves Feb 29 to Feb 28 when the target year is not a leap year.
     */
    fun withYear(year: Int, date: LocalDate): LocalDate =
        date.withYear(year)
}
