package app.kompakt.calendar.ui

import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.R
import app.kompakt.calendar.of
import app.kompakt.calendar.model.EventRow
import app.kompakt.calendar.model.Freq
import app.kompakt.calendar.model.Phrases
import app.kompakt.calendar.model.Repeat
import app.kompakt.calendar.resources
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Detail
import app.kompakt.calendar.store.Draft
import app.kompakt.calendar.store.Place
import app.kompakt.calendar.store.Prefs
import app.kompakt.calendar.store.Settings

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Locale

object FileImport {
    /** Which reminders an event opens with: its own, else the per-kind default. */
    fun reminders(e: EventRow, s: Settings): List<Int> =
        e.reminders.ifEmpty { reminders(null, e.allDay, s) } // empty → your default
    /** Which reminders a fresh event opens with: the user's default, tweakable per event. */
    fun reminders(preset: Int?, allDay: Boolean, s: Settings): List<Int> {
        val reminder = s.reminder
        return when (preset) {
            null -> listOf(if (allDay) s.allDayReminder else reminder).filter { it >= 0 } // negative means none
            -1 -> emptyList() // pinned: none
            -2 -> listOf(if (reminder < 0) 15 else reminder) // pinned: the default, else 15 min before
            else -> listOf(preset)
        }
    }

    /** Generic recurrences offered for a date. */
    fun choices(date: LocalDate): List<Pair<String, Repeat>> {
        val weekday = date.dayOfWeek
        // Week of the month for this date, e.g. the 15th gives 14 / 7 + 1 = 3 and the 29th to 31st
        // give 5. A fifth occurrence is offered as -1 instead of 5.
        val nth = (date.dayOfMonth - 1) / 7 + 1 // 1..5
        return listOf(
            "daily" to Repeat(Freq.DAILY),
            "weekdays" to Repeat(Freq.WEEKLY, days = Phrases.WEEKDAYS),
            "weekly" to Repeat(Freq.WEEKLY, days = listOf(weekday)),
            "fortnightly" to Repeat(Freq.WEEKLY, 2, listOf(weekday)),
            "monthly" to Repeat(Freq.MONTHLY, monthDay = date.dayOfMonth),
            "monthlyWeekday" to Repeat(Freq.MONTHLY, days = listOf(weekday), nth = if (nth >= 5) -1 else nth),
            "yearly" to Repeat(Freq.YEARLY),
        )
    }

    /** The calendar a new event lands in: the default if writable, else our own
     *  calendar, else a writable non-local one, else any writable one. Hidden
     *  calendars are skipped by the own and non-local picks. */
    fun defaultCalendar(cals: List<Cal>, s: Settings): Long {
        // Order matters: the first pick that matches wins, and -1 comes back when no calendar is
        // writable.
        cals.firstOrNull { it.id == s.defaultCalendar && it.writable }?.let { return it.id }
        val hidden = s.hidden
        cals.firstOrNull { it.writable && it.ours && it.id !in hidden }?.let { return it.id }
        cals.firstOrNull { it.writable && !it.local && it.id !in hidden }?.let { return it.id }
        return cals.firstOrNull { it.writable }?.id ?: -1L // any writable one, last resort
    }

    /** A draft of a stored event, opened in the given zone. */
    fun draft(e: EventRow, calendar: Long, reminders: List<Int>, zone: ZoneId = ZoneId.systemDefault()): Draft {
        fun at(millis: Long) = // UTC for a wall-clock draft, your zone for an instant
            LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), if (e.allDay) ZoneOffset.UTC else zone)
        return Draft(
            e.title ?: "", at(e.start), at(e.endMillis),
            e.allDay, e.location ?: "", e.description ?: "", e.rrule,
            reminders, calendar, zone,
        )
    }

    /** A fresh editing session for a day (or today). */
    fun new(dayHint: LocalDate?, s: Settings, cals: List<Cal>, now: LocalDateTime = LocalDateTime.now()): Editing {
        // Next full hour, e.g. 14:20 gives 15:00 and 23:30 gives 00:00 the next day.
        val start = now.truncatedTo(ChronoUnit.HOURS).plusHours(1)
        // A day other than today starts at 09:00; today or no hint uses the next full hour.
        val begin = if (dayHint != null && dayHint != now.toLocalDate()) dayHint.atTime(9, 0) else start
        val defaultCal = defaultCalendar(cals, s)
        val draft = Draft(
            "", begin, begin.plusHours(1), false, "", "", null,
            reminders(null, false, s), defaultCal, ZoneId.systemDefault(),
        )
        val prefs: Prefs = CalendarApp.instance.prefs
        val locale = resources?.configuration?.locales?.get(0) ?: Locale.getDefault()
        // The stored flag depends on the UI language; only English defaults to off.
        val key = if (locale.language == "en") "fillIn" else "fillInOther"
        // Stored flag is inverted, so with nothing stored English opens with auto-fill on and other
        // languages with it off.
        val autoFill = !prefs.p.getBoolean(key, locale.language != "en")
        return Editing(null, null, draft, autoFill, null, null).apply {
            // A day other than today keeps its hint.
            if (dayHint != null && dayHint != now.toLocalDate()) this.dayHint = dayHint
        }
    }

    fun of(e: Detail, instanceBegin: Long? = null, instanceEnd: Long? = null): Editing {
        val zone = ZoneId.systemDefault()
        val oneOccurrence = instanceBegin != null // editing this occurrence of a repeat, not the series
        val startMs = instanceBegin ?: e.start
        // An occurrence without its own end keeps the event's length, e.g. an event of 10:00 to 11:30
        // placed at 14:00 ends at 15:30.
        val endMs = if (oneOccurrence) instanceEnd ?: (instanceBegin!! + e.end - e.start) else e.end
        // All-day times are read in UTC so the date does not move with the user's zone.
        val start = if (e.allDay) LocalDateTime.ofInstant(Instant.ofEpochMilli(startMs), ZoneOffset.UTC)
        else LocalDateTime.ofInstant(Instant.ofEpochMilli(startMs), zone)
        val end = if (e.allDay) LocalDateTime.ofInstant(Instant.ofEpochMilli(endMs), ZoneOffset.UTC)
        else LocalDateTime.ofInstant(Instant.ofEpochMilli(endMs), zone)
        val rrule = if (oneOccurrence) null else e.rrule
        val draft = Draft(e.title, start, end, e.allDay, e.location, e.notes, rrule, e.reminders, e.calendarId, zone)
        // A recurrence matching one of the choices opens as that choice; any other keeps its raw rule.
        val (known, unknown) = when {
            // A single occurrence carries no rule, so it matches neither a choice nor a raw rule.
            oneOccurrence -> null to null
            rrule.isNullOrBlank() -> null to null
            else -> choices(start.toLocalDate()).firstOrNull { (_, r) ->
                r.rule(start, false, ZoneOffset.UTC).equals(rrule, ignoreCase = true)
            }?.let { it.second to null } ?: (null to rrule)
        }
        return Editing(
            e.id,
            instanceBegin,
            draft,
            false,
            known,
            unknown,
        ).apply { Field.entries.forEach { lock(it) } } // every field starts locked
    }

    /** The prompt naming the place when all found places share one name, else a generic one. */
    fun whichWords(found: List<Place>): String {
        val names = found.map { it.name.trim() }.filter { it.isNotEmpty() }
        // Non-null only when every place has a non-blank name and all names match after trimming. A
        // blank name or an empty list gives the generic prompt.
        val same = names.firstOrNull()?.takeIf { names.size == found.size && names.all { n -> n == it } }
        return if (same != null) of(R.string.which_named, same) else of(R.string.which_place)
    }
}
