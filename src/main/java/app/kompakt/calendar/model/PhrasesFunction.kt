/*
 * Runs one of many small conversions, picked by the integer given at construction. Most cases read
 * the capture groups of a regex MatchResult and pass a typed phrase value, a Kind and a score to
 * hit. The other cases test calendar component names, format epoch-millisecond values, build a
 * December date for a year, or mark a semantics node as a heading. Each instance is a plain (Any?)
 * -> Any? function, so the input must be the type its case casts to, or a ClassCastException is
 * thrown. A case that returns null has found no usable value.
 */
package app.kompakt.calendar.model

import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.heading
import app.kompakt.calendar.model.EventMap.DATE
import app.kompakt.calendar.model.EventMap.utc
import app.kompakt.calendar.model.Phrases.AllDay
import app.kompakt.calendar.model.Phrases.Cal
import app.kompakt.calendar.model.Phrases.EndOf
import app.kompakt.calendar.model.Phrases.FromDay
import app.kompakt.calendar.model.Phrases.InTime
import app.kompakt.calendar.model.Phrases.Lasting
import app.kompakt.calendar.model.Phrases.Numeric
import app.kompakt.calendar.model.Phrases.OnDate
import app.kompakt.calendar.model.Phrases.OnOrdinal
import app.kompakt.calendar.model.Phrases.OnWeekday
import app.kompakt.calendar.model.Phrases.RelDay
import app.kompakt.calendar.model.Phrases.Remind
import app.kompakt.calendar.model.Phrases.Repeats
import app.kompakt.calendar.model.Phrases.WEEKDAYS
import app.kompakt.calendar.model.Phrases.WeekRef
import app.kompakt.calendar.model.Phrases.dateOf
import app.kompakt.calendar.model.Phrases.hit
import app.kompakt.calendar.model.Phrases.minutesOf
import app.kompakt.calendar.model.Phrases.month
import app.kompakt.calendar.model.Phrases.num
import app.kompakt.calendar.model.Phrases.weekday
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * classId is fixed for the life of the instance, and any value outside 0..28, negative ones
 * included, falls through to the final case.
 */
class PhrasesFunction(private val classId: Int) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? = when (classId) {
        0 -> {
            val m = input as MatchResult
            hit(m, Kind.Calendar, 100, Cal(m.groupValues[1]))
        }
        1 -> {
            val config = input as SemanticsConfiguration
            // heading() changes the configuration in place.
            config.heading()
        }
        2 -> {
            val pair = input as Pair<*, *>
            // The match is exact and case-sensitive, so a key of count gives false.
            pair.first == "COUNT"
        }
        3 -> {
            // Each side is rendered with string templates, so a null second prints as null.
            val pair = input as Pair<*, *>
            "${pair.first}=${pair.second}"
        }
        4 -> {
            val component = input as Component
            // Because the match ignores case, vevent and VEvent also pass.
            component.name.equals("VEVENT", ignoreCase = true)
        }
        // The Long is read as epoch milliseconds in UTC, so the device zone never shifts the day;
        // for example, 0 gives 1970-01-01T00:00.
        5 -> (input as Long).let { DATE.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.UTC)) }
        6 -> utc(input as Long)
        7 -> {
            val component = input as Component
            component.name.equals("VALARM", ignoreCase = true)
        }
        8 -> {
            val m = input as MatchResult
            // The hour and minute groups combine into total minutes, so 1 and 30 give 90. toInt
            // throws if either group is empty.
            val mins = (m.groupValues[1].toInt() * 60) + m.groupValues[2].toInt()
            hit(m, Kind.Time, 61, Lasting(mins, null, "m", 0.0))
        }
        9 -> {
            val m = input as MatchResult
            hit(m, Kind.Calendar, 100, Cal(m.groupValues[1]))
        }
        10 -> {
            val m = input as MatchResult
            hit(m, Kind.Time, 62, AllDay)
        }
        11 -> {
            val m = input as MatchResult
            val tok = m.groupValues[1]
            // The order of checks matters here: after is a substring test made first, so any token
            // containing it gives 2. today, 2day and tonight give 0, yesterday gives -1, and every
            // other token gives 1.
            val day = when {
                "after" in tok -> 2
                tok in setOf("today", "2day", "tonight") -> 0
                tok == "yesterday" -> -1
                else -> 1
            }
            hit(m, Kind.Date, 52, RelDay(day, tok == "tonight"))
        }
        12 -> {
            val m = input as MatchResult
            // If weekday returns null, the let is skipped and the case returns null.
            weekday(m.groupValues[2])?.let { d ->
                // Short day names without a modifier score lower than full or qualified ones.
                val base = if (m.groupValues[2].length <= 3 && m.groupValues[1].isEmpty()) 44 else 50
                // A modifier of on counts as absent, so "on fri" and "fri" both build OnWeekday
                // with a null modifier.
                val mod = m.groupValues[1].takeIf { it.isNotEmpty() && it != "on" }
                hit(m, Kind.Date, base, OnWeekday(d, mod))
            }
        }
        13 -> {
            val m = input as MatchResult
            // The prefix the is stripped first and then this coming. If nothing is left, the
            // modifier defaults to next.
            val mod = m.groupValues[1]
                .removePrefix("the ").removePrefix("this coming").ifEmpty { "next" }
            hit(m, Kind.Date, 46, WeekRef(mod, m.groupValues[2]))
        }
        14 -> {
            val m = input as MatchResult
            // The match text is ignored, and the value is always this weekend.
            hit(m, Kind.Date, 45, WeekRef("this", "weekend"))
        }
        15 -> {
            val m = input as MatchResult
            hit(m, Kind.Date, 47, EndOf(m.groupValues[1]))
        }
        16 -> {
            val m = input as MatchResult
            num(m.groupValues[1])?.let { q ->
                val unit = m.groupValues[2]
                // Hours and minutes move the time; everything else (days, weeks, months, ...) moves the date.
                val k = if (!unit.startsWith("h") && (!unit.startsWith("m") || unit.startsWith("mo"))) Kind.Date else Kind.Time
                hit(m, k, 54, InTime(q, unit))
            }
        }
        17 -> {
            val m = input as MatchResult
            num(m.groupValues[1])?.let { q ->
                hit(m, Kind.Date, 58, FromDay(q, m.groupValues[2], m.groupValues[3]))
            }
        }
        18 -> {
            val m = input as MatchResult
            // Only a leading on is stripped, and the rest is trimmed, so "on weekdays" becomes
            // weekdays. Prefixes such as bi or fortnightly give an interval of 2.
            val r = when (val f = m.groupValues[1].removePrefix("on").trim()) {
                "daily" -> Repeat(Freq.DAILY)
                "weekly" -> Repeat(Freq.WEEKLY)
                "monthly" -> Repeat(Freq.MONTHLY)
                "yearly", "annually" -> Repeat(Freq.YEARLY)
                "weekdays", "weeknights" -> Repeat(Freq.WEEKLY, 1, days = WEEKDAYS)
                // Anything else left over repeats on weekends.
                else -> if (f.startsWith("bi") || f == "fortnightly") Repeat(Freq.WEEKLY, interval = 2)
                else Repeat(Freq.WEEKLY, 1, days = listOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY))
            }
            hit(m, Kind.Repeat, 78, Repeats(r))
        }
        19 -> {
            val m = input as MatchResult
            m.groupValues.let { g ->
                month(g[1])?.let { mo ->
                    val d = g[2].toInt()
                    val y = g[3].toIntOrNull()
                    dateOf(y, mo, d)?.let { date ->
                        val last = if (g[5].isEmpty()) null else {
                            // An empty or unknown end month reuses the start month, and an empty
                            // end year reuses the start year.
                            val lastMonth = if (g[4].isEmpty()) mo else (month(g[4]) ?: mo)
                            // dateOf may give null here, which leaves last null while the first
                            // date still makes a hit.
                            dateOf(g[6].toIntOrNull() ?: y, lastMonth, g[5].toInt())
                        }
                        hit(m, Kind.Date, 65, OnDate(date, last, y != null))
                    }
                }
            }
        }
        20 -> {
            val m = input as MatchResult
            m.groupValues.let { g ->
                month(g[2])?.let { mo ->
                    dateOf(g[3].toIntOrNull(), mo, g[1].toInt())?.let { d ->
                        hit(m, Kind.Date, 64, OnDate(d, null, g[3].isNotEmpty()))
                    }
                }
            }
        }
        21 -> {
            val m = input as MatchResult
            // A null from either num or minutesOf makes the whole case return null.
            num(m.groupValues[1])?.let { amount -> minutesOf(amount, m.groupValues[2])?.toInt()?.let { minutes ->
                hit(m, Kind.Reminder, 90, Remind(minutes))
            } }
        }
        22 -> {
            val m = input as MatchResult
            m.groupValues.let { g ->
                val a = g[1].toInt()
                val b = g[2].toInt()
                // Years below 100 get 2000 added, so 25 becomes 2025 while 1999 stays as it is.
                val year = g[3].toIntOrNull()?.let { if (it < 100) it + 2000 else it }
                val toA = g[4].toInt()
                val toB = g[5].toInt()
                val toYear = g[6].toIntOrNull()?.let { if (it < 100) it + 2000 else it }
                // a and b pass through unchanged, and this case does not decide which is the day
                // and which is the month.
                val to = Numeric(toA, toB, toYear, null)
                hit(m, Kind.Date, 64, Numeric(a, b, year, to))
            }
        }
        23 -> {
            val m = input as MatchResult
            m.groupValues.let { g ->
                val a = g[1].toInt()
                val b = g[2].toInt()
                val y = g[3].toIntOrNull()?.let { if (it < 100) it + 2000 else it }
                hit(m, Kind.Date, 63, Numeric(a, b, y, null))
            }
        }
        24 -> {
            val m = input as MatchResult
            // runCatching turns an impossible date, such as month 13 or February 30, into null,
            // and it catches toInt failures too.
            runCatching {
                LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
            }.getOrNull()?.let { d ->
                hit(m, Kind.Date, 66, OnDate(d, null, true))
            }
        }
        25 -> {
            val m = input as MatchResult
            // Only the 1..31 range is checked, so 31 is accepted whatever the month.
            m.groupValues[1].toInt().takeIf { it in 1..31 }?.let { d ->
                hit(m, Kind.Date, 48, OnOrdinal(d))
            }
        }
        // LocalDate.of throws if the year is outside the range it supports.
        26 -> LocalDate.of(input as Int, 12, 24)
        27 -> LocalDate.of(input as Int, 12, 25)
        28 -> LocalDate.of(input as Int, 12, 31)
        else -> {
            // This case uses the same 1..31 check as case 25 but gives a monthly repeat on that
            // day of the month, so 15 repeats on the 15th.
            val m = input as MatchResult
            m.groupValues[1].toInt().takeIf { it in 1..31 }?.let { d ->
                hit(m, Kind.Repeat, 81, Repeats(Repeat(Freq.MONTHLY, 1, monthDay = d)))
            }
        }
    }
}
