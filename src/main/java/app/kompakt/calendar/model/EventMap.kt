/*
 * Converts between calendar provider event rows and iCalendar text. Reading takes the first VEVENT
 * without RECURRENCE-ID as the master and turns each other VEVENT that has a RECURRENCE-ID into an
 * override row tied to the master's UID and original start. The per-component field mapping is
 * done by row, which relies on at and duration for times. Writing works the other way: write
 * merges the master and its exceptions into the existing calendar text and apply fills each
 * VEVENT. Along the way setTime collects the non-UTC zones it writes into a shared set, so that
 * write can add VTIMEZONE components for the zones the calendar lacks.
 */
package app.kompakt.calendar.model

import android.provider.CalendarContract
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Maps calendar provider rows ([EventRow]) to iCalendar `VEVENT` components and back.
 */
object EventMap {

    /**
     * Basic iCalendar local date-time, yyyyMMdd'T'HHmmss, exactly 15 characters; a trailing Z is
     * stripped or appended separately.
     */
    val LOCAL = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")
    /**
     * The eight-digit yyyyMMdd form used for DATE values.
     */
    val DATE = DateTimeFormatter.BASIC_ISO_DATE
    /**
     * RRULE part names that row keeps; any other part name is dropped from the stored rule.
     */
    val KNOWN = setOf("FREQ", "UNTIL", "COUNT", "INTERVAL", "BYSECOND", "BYMINUTE", "BYHOUR", "BYDAY", "BYMONTHDAY", "BYYEARDAY", "BYWEEKNO", "BYMONTH", "BYSETPOS", "WKST")
    /**
     * Group 1 is the sign and groups 2 to 6 are weeks, days, hours, minutes and seconds. Every
     * group is optional, so a bare P also matches, which duration rejects.
     */
    val DUR = Regex("([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?")

    /**
     * A parsed time: epoch millis, the zone used, whether it was read as a date, and the
     * wall-clock value as written. Dates are pinned to UTC midnight, so instant and local agree
     * for them.
     */
    data class At(val instant: Long, val zone: ZoneId, val allDay: Boolean, val local: LocalDateTime)

    /**
     * Parses a date or date-time property. An 8-digit value without `VALUE=DATE` is still read as an all-day date;
     * `forDate == true` forces a date as well.
     */
    fun at(p: Prop, cal: Component?, fallback: ZoneId, forDate: Boolean?): At? =
        at(p.value.trim(), p.param("VALUE"), p.param("TZID"), cal, fallback, forDate)

    /** Parses a single date or date-time value; null if it can't be parsed. */
    fun at(value: String, valueType: String?, tzid: String?, cal: Component?, fallback: ZoneId, forDate: Boolean?): At? = runCatching {
        // Any exception thrown while parsing is caught by runCatching and turns into a null
        // result.
        val v = value.trim()
        // A value counts as a date when VALUE=DATE is set, when it is exactly eight digits, or
        // when the caller forces it; a 15-character date-time read with forDate true keeps only
        // its first eight characters.
        val date = valueType.equals("DATE", ignoreCase = true) || (v.length == 8 && v.all(Char::isDigit)) || forDate == true
        if (date) {
            val d = LocalDate.parse(v.take(8), DATE)
            // All-day values become UTC midnight of that day, whatever the TZID or fallback zone.
            At(d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), ZoneOffset.UTC, true, d.atStartOfDay())
        } else {
            val utc = v.endsWith("Z") || v.endsWith("z")
            // Only the presence of the Z suffix is kept; it is stripped before parsing, and
            // take(15) ignores anything after the seconds.
            val ld = LocalDateTime.parse(v.trimEnd('Z', 'z').take(15), LOCAL)
            // A Z suffix wins over any TZID; otherwise the zone comes from the TZID resolved with
            // cal, with fallback passed along.
            val zone = if (utc) ZoneOffset.UTC else tzid.zone(cal, fallback)
            // For local times in a gap or overlap, atZone applies the java.time rules: a gap
            // shifts forward, and an overlap takes the earlier offset.
            At(ld.atZone(zone).toInstant().toEpochMilli(), zone, false, ld)
        }
    }.getOrNull()

    /** Reads the master event and its overridden instances; null if there is no usable `VEVENT`. */
    fun read(text: String, fallback: ZoneId): Resource? {
        // Text that can't be parsed yields null.
        val doc = parse(text) ?: return null
        val all = doc.children("VEVENT")
        if (all.isEmpty()) return null
        // The master is the first VEVENT without RECURRENCE-ID; later ones without it are neither
        // master nor override and are skipped by the filter below.
        val root = all.firstOrNull { it.prop("RECURRENCE-ID") == null }
        if (root == null) {
            // Only overridden instances: the first one is read as a plain, non-recurring event.
            val parent = row(all.first(), doc, fallback) ?: return null
            // Recurrence fields are cleared so that the lone instance is stored as a single event
            // with no overrides.
            return Resource(parent.copy(rrule = null, rdate = null, exdate = null), emptyList())
        }
        val parent = row(root, doc, fallback) ?: return null
        val overrides = all.filter { it !== root }.mapNotNull { o ->
            val rid = o.prop("RECURRENCE-ID") ?: return@mapNotNull null
            // The RECURRENCE-ID is read as a date when the master is all-day, so its instant has
            // the same form as the master's occurrences.
            val start = at(rid, doc, fallback, parent.allDay)?.instant ?: return@mapNotNull null
            // Overrides store an absolute end instead of a duration and inherit the master's UID
            // and all-day flag; an override whose row can't be built is dropped.
            row(o, doc, fallback)?.let { r ->
                r.copy(
                    end = r.endMillis, duration = null, rrule = null, rdate = null, exdate = null,
                    uid = parent.uid, originalInstanceTime = start, originalAllDay = parent.allDay
                )
            }
        }
        return Resource(parent, overrides)
    }

    /**
     * Builds one provider row from a VEVENT and returns null without a parsable DTSTART; doc is
     * passed to at for TZID lookup.
     */
    fun row(ev: Component, doc: Component?, fallback: ZoneId): EventRow? {
        val s = ev.prop("DTSTART") ?: return null
        val start = at(s, doc, fallback, null) ?: return null
        val e = ev.prop("DTEND")
        // DTEND is read as a date whenever DTSTART is, so both ends have the same form.
        val end = e?.let { at(it, doc, fallback, start.allDay) }
        val dur = ev.text("DURATION")?.let(EventMap::duration)
        // The end comes from DTEND, then DURATION, then one day for all-day events, and otherwise
        // equals the start. Afterwards an all-day end not after the start becomes start plus one
        // day, and a timed end is never below the start.
        val endInstant = when {
            end != null -> end.instant
            // All-day durations count whole days from the start date, with at least one: PT36H
            // gives 1 day, P2D gives 2, and a negative duration gives 1.
            dur != null -> if (start.allDay) start.local.toLocalDate().plusDays(dur.toDays().coerceAtLeast(1)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            else start.instant + dur.toMillis()
            start.allDay -> start.instant + 86_400_000L
            else -> start.instant
        }.let { if (start.allDay && it <= start.instant) start.instant + 86_400_000L else it }.coerceAtLeast(start.instant)

        // Only the first RRULE is used; any further RRULEs are ignored.
        val r = ev.all("RRULE").firstOrNull()

        // Only known, non-empty RRULE parts are kept. A local or date-only `UNTIL` of a timed event is converted to UTC,
        // for all-day events it is cut to the date; an `UNTIL` that can't be parsed is dropped.
        val zone = start.zone
        // Parts are split on ';', and names are trimmed and upper-cased. The rule survives only if
        // a FREQ part remains after filtering.
        val rrule = r?.value?.trim()?.removePrefix("RRULE:")
            ?.split(';')?.mapNotNull { part ->
                val i = part.indexOf('=')
                // The check i <= 0 drops both parts without '=' and parts that start with '='.
                if (i <= 0) null else part.substring(0, i).trim().uppercase() to part.substring(i + 1).trim()
            }?.filter { (k, v) -> k in KNOWN && v.isNotEmpty() }?.toMutableList()
            ?.takeIf { it.isNotEmpty() && it.any { (k, _) -> k == "FREQ" } }
            ?.also { parts ->
                val i = parts.indexOfFirst { it.first == "UNTIL" }
                if (i < 0) return@also
                // Any parse failure inside this block makes until null.
                val until = runCatching {
                    val u = parts[i].second
                    // For all-day events, UNTIL is cut to its first eight characters, which must
                    // parse as a date.
                    if (!start.allDay) {
                        // A timed UNTIL ending in Z is kept as it is. A date-only UNTIL becomes
                        // one second before the next local midnight in the start's zone, so that
                        // whole day stays included. A local date-time is read in the start's zone
                        // and rewritten in UTC.
                        if (u.endsWith("Z")) u
                        else if (u.length == 8) utc(LocalDate.parse(u.take(8), DATE).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1_000)
                        else utc(LocalDateTime.parse(u.take(15), LOCAL).atZone(zone).toInstant().toEpochMilli())
                    } else u.take(8).also { LocalDate.parse(it, DATE) }
                }.getOrNull()
                // An unparsable UNTIL is removed; a parsed one replaces the original at the same
                // position.
                if (until == null) parts.removeAt(i) else parts[i] = "UNTIL" to until
                // Once a valid UNTIL is present, COUNT is dropped so the rule never carries both.
                if (until != null) parts.removeAll { it.first == "COUNT" }
            }
            ?.joinToString(";") { "${it.first}=${it.second}" }
        // RDATE values are collected as comma-separated text: dates for all-day events, UTC
        // date-times otherwise.
        val rdate = dates(ev.all("RDATE"), doc, fallback, start.allDay)
        // Recurring events carry a duration instead of an end time.
        val ruled = rrule != null || rdate != null
        // All-day rows are stored with the zone name UTC, matching the UTC-midnight instants
        // produced by at.
        val zoneName = if (start.allDay) "UTC" else idOf(start.zone)
        // An end zone is kept only for single timed events that have their own DTEND.
        val endZone = if (start.allDay || end == null || ruled) null else idOf(end.zone)

        // For recurring rows this length becomes the stored duration, whole days for all-day
        // events and seconds otherwise.
        val length = endInstant - start.instant
        // An unknown STATUS maps to null, an unknown CLASS to the default access level, and
        // anything but TRANSP:TRANSPARENT to busy. EXDATE is read only for recurring rows.
        return EventRow(
            title = ev.text("SUMMARY"),
            location = ev.text("LOCATION")?.takeIf { it.isNotBlank() },
            description = ev.text("DESCRIPTION")?.takeIf { it.isNotBlank() },
            start = start.instant, end = endInstant.takeIf { !ruled }, duration = if (ruled) androidDuration(length, start.allDay) else null,
            allDay = start.allDay, zone = zoneName, endZone = endZone, rrule = rrule, rdate = rdate, exdate = if (ruled) dates(ev.all("EXDATE"), doc, fallback, start.allDay) else null,
            status = when (ev.text("STATUS")?.uppercase()) { "TENTATIVE" -> CalendarContract.Events.STATUS_TENTATIVE; "CONFIRMED" -> CalendarContract.Events.STATUS_CONFIRMED; "CANCELLED", "CANCELED" -> CalendarContract.Events.STATUS_CANCELED; else -> null },
            availability = if (ev.text("TRANSP")?.uppercase() == "TRANSPARENT") CalendarContract.Events.AVAILABILITY_FREE else CalendarContract.Events.AVAILABILITY_BUSY,
            access = when (ev.text("CLASS")?.uppercase()) { "PUBLIC" -> CalendarContract.Events.ACCESS_PUBLIC; "PRIVATE" -> CalendarContract.Events.ACCESS_PRIVATE; "CONFIDENTIAL" -> CalendarContract.Events.ACCESS_CONFIDENTIAL; else -> CalendarContract.Events.ACCESS_DEFAULT },
            organizer = ev.prop("ORGANIZER")?.value?.removePrefix("mailto:")?.removePrefix("MAILTO:"),
            uid = ev.text("UID"),
            reminders = ev.children("VALARM").mapNotNull { alarm ->
                val action = alarm.text("ACTION")?.uppercase()
                // At most five distinct reminder minute values are kept, smallest first.
                val trigger = alarm.prop("TRIGGER")
                // Alarms with ACTION NONE or without a TRIGGER produce no reminder.
                if (action == "NONE" || trigger == null) return@mapNotNull null
                // Absolute triggers are read with UTC as the fallback zone; relative ones are
                // offsets from the start or, with RELATED=END, from the computed end.
                val fire = if (trigger.param("VALUE").equals("DATE-TIME", ignoreCase = true)) {
                    at(trigger, null, ZoneOffset.UTC, null)?.instant ?: return@mapNotNull null
                } else {
                    // With TRIGGER -PT15M relative to the start, fire is the start minus 15
                    // minutes, giving 15; a trigger after the start is clamped to 0.
                    val d = duration(trigger.value) ?: return@mapNotNull null
                    (if (trigger.param("RELATED").equals("END", ignoreCase = true)) endInstant else start.instant) + d.toMillis()
                }
                ((start.instant - fire) / 60_000).toInt().coerceAtLeast(0)
            }.distinct().sorted().take(5),
            originalInstanceTime = null,
            originalAllDay = null
        )
    }

    /**
     * Writes [master] and its [exceptions] into [existing] (or a new `VCALENDAR`) and returns the iCalendar text.
     * Cancelled exceptions become `EXDATE`s, the others overridden `VEVENT`s; missing `VTIMEZONE`s are added.
     */
    fun write(master: EventRow, exceptions: List<EventRow>, existing: String?, stamp: Instant, fallback: ZoneId): String {
        // Existing text is reused only if it parses and contains a VEVENT; otherwise a new
        // VCALENDAR with version, product id and Gregorian scale is created.
        val cal = existing?.let { parse(it) }?.takeIf { it.children("VEVENT").isNotEmpty() } ?: Component("VCALENDAR").apply {
            set("VERSION", "2.0"); set("PRODID", "-//Example Studio//CompactCalendar for Calralin Kompakt//EN")
            set("CALSCALE", "GREGORIAN")
        }
        // Collects every non-UTC zone that setTime writes with a TZID, across the master and all
        // overrides.
        val zones = mutableSetOf<ZoneId>()
        val all = cal.children("VEVENT")
        val existingMain = all.firstOrNull { it.prop("RECURRENCE-ID") == null }
        // Without a master only overrides exist; the first of them takes the master's data.
        val onlyOverrides = existingMain == null && all.isNotEmpty()
        // The main component is the existing master, else the first orphan override, else a new
        // VEVENT.
        val main = existingMain ?: if (onlyOverrides) all.first() else Component("VEVENT")
        // The UID comes from the existing component, then from the row, then from a random
        // upper-case UUID.
        val uid = main.text("UID") ?: master.uid ?: UUID.randomUUID().toString().uppercase()
        // The baseline is read only from a real master, so an orphan override used as main always
        // gets its alarms rewritten.
        val previous = existingMain?.let { row(it, cal, fallback) }

        // Cancelled instances are written as EXDATE instead of overrides.
        val dead = exceptions.filter { it.status == CalendarContract.Events.STATUS_CANCELED && it.originalInstanceTime != null }
        // Cancelled exceptions with an original time are taken out here; rows without
        // originalInstanceTime are dropped when overrides are built.
        val rows = exceptions - dead.toSet()

        // The master's own EXDATEs plus the cancelled instances.
        val exdates = buildSet {
            // The master's stored EXDATE text is parsed back into instants.
            if (master.exdate != null) addAll(parseAndroidDates(master.exdate, master.allDay))
            // The !! holds because dead contains only rows with originalInstanceTime.
            dead.forEach { add(it.originalInstanceTime!!) }
        }

        // newUid is true only for a freshly created main component, which gets CREATED and a
        // SEQUENCE of 0.
        apply(master, main, previous, zones, stamp, newUid = existingMain == null && !onlyOverrides)
        // UID is set after apply, so main and every written override share the same value.
        main.set("UID", escape(uid))
        // When main is an orphan override, its EXDATE is left unchanged.
        if (!onlyOverrides) {
            // EXDATEs are written only for repeating masters; otherwise any old EXDATE is removed.
            if (master.repeats && exdates.isNotEmpty()) writeDates(main, "EXDATE", exdates.toList(), master)
            else main.remove("EXDATE")
        }

        // Existing overrides are indexed by their RECURRENCE-ID instant, read as a date for
        // all-day masters. An unparsable one gets the null key and is never matched, and on
        // duplicate instants the last one wins.
        val overrides = all.filter { it !== main && it.prop("RECURRENCE-ID") != null }
            .associateBy { it.prop("RECURRENCE-ID")?.let { p -> at(p, cal, fallback, master.allDay)?.instant } }
        // Nothing is written for non-repeating masters or orphan mains, so their existing
        // overrides disappear when the VEVENTs are removed below.
        val writtenOverrides = if (onlyOverrides || !master.repeats) emptyList() else rows.mapNotNull { ex ->
            val rid = ex.originalInstanceTime ?: return@mapNotNull null
            val target = overrides[rid] ?: Component("VEVENT")
            // A null exPrevious marks a new component, so apply starts its SEQUENCE at 0.
            val exPrevious = overrides[rid]?.let { row(it, cal, fallback) }
            apply(ex.copy(rrule = null, rdate = null, exdate = null), target, exPrevious, zones, stamp, newUid = exPrevious == null)
            target.set("UID", escape(uid))
            // RECURRENCE-ID uses the master's all-day flag and zone, so it has the same form as
            // the master's DTSTART.
            setTime(target, "RECURRENCE-ID", rid, master.allDay, zoneOf(master.zone), zones)
            target
        }

        // All VEVENTs are removed and re-added, main first and then the written overrides; other
        // children, such as existing VTIMEZONEs, stay in place.
        cal.children.removeAll { it.name == "VEVENT" }
        cal.children.add(main)
        cal.children.addAll(writtenOverrides)
        // Add a `VTIMEZONE` only for zones the calendar doesn't define yet.
        val knownZones = cal.children("VTIMEZONE").mapNotNull { it.text("TZID") }.toSet()
        // Zones already defined by TZID in a VTIMEZONE are skipped.
        zones.forEach { z ->
            if (z.id in knownZones) return@forEach
            // New VTIMEZONEs are inserted at index 0, ahead of the events that reference them.
            cal.children.add(0, Component("VTIMEZONE").apply {
                set("TZID", z.id)
                val rules = z.rules
                val year = Instant.ofEpochMilli(master.start).atOffset(ZoneOffset.UTC).year
                // Transitions are created for the year before the master's start, so each yearly
                // rule begins before the event.
                val transitions = rules.transitionRules
                // A zone without transition rules gets a single STANDARD block whose from and to
                // offsets are both the offset at the master's start.
                if (rules.isFixedOffset || transitions.isEmpty()) {
                    val off = rules.getOffset(Instant.ofEpochMilli(master.start))
                    children.add(Component("STANDARD").apply { set("DTSTART", "19700101T000000"); set("TZOFFSETFROM", off.format()); set("TZOFFSETTO", off.format()) })
                } else transitions.forEach { rule ->
                    val t = rule.createTransition(year - 1)
                    // A rule whose offset after the transition exceeds the standard offset is
                    // written as DAYLIGHT.
                    children.add(Component(if (rule.offsetAfter.totalSeconds > rule.standardOffset.totalSeconds) "DAYLIGHT" else "STANDARD").apply {
                        set("DTSTART", LOCAL.format(t.dateTimeBefore)); set("TZOFFSETFROM", rule.offsetBefore.format()); set("TZOFFSETTO", rule.offsetAfter.format())
                        set("RRULE", if (rule.dayOfWeek == null) "FREQ=YEARLY;BYMONTH=${rule.month.value};BYMONTHDAY=${rule.dayOfMonthIndicator}"
                        else DAY.getValue(rule.dayOfWeek).let { day ->
                            val d = rule.dayOfMonthIndicator
                            when {
                                // dayOfMonthIndicator is the first day of the window in which the
                                // weekday is found. A negative value, or a window ending on the
                                // month's last day (25 in a 31-day month), means the last such
                                // weekday. Windows starting at 1, 8, 15 or 22 give the 1st to 4th
                                // weekday, so 8 gives 2. Any other start lists d to d+6, capped at
                                // 31, as BYMONTHDAY.
                                d < 0 || d + 6 == rule.month.maxLength() -> "FREQ=YEARLY;BYMONTH=${rule.month.value};BYDAY=-1$day"
                                (d - 1) % 7 == 0 -> "FREQ=YEARLY;BYMONTH=${rule.month.value};BYDAY=${d / 7 + 1}$day"
                                else -> "FREQ=YEARLY;BYMONTH=${rule.month.value};BYDAY=$day;BYMONTHDAY=${(d..d + 6).filter { m -> m <= 31 }.joinToString(",")}"
                            }
                        })
                    })
                }
            })
        }
        // The returned text is the whole calendar, including any components this method left
        // untouched.
        return StringBuilder().also { write(cal, it) }.toString()
    }

    /**
     * Writes the fields of [row] (times, texts, rule, status, alarms) into [target] and refreshes the stamps.
     * [baseline] is the row read earlier from [target]; alarms are only rewritten for new components or when the
     * reminders changed. `SEQUENCE` starts at 0 for new components and is incremented otherwise.
     */
    fun apply(row: EventRow, target: Component, baseline: EventRow?, zones: MutableSet<ZoneId>, stamp: Instant, newUid: Boolean) {
        // All-day rows are written as dates in UTC. Timed rows use the row's zone, which zoneOf
        // maps to UTC when the id is blank or unknown.
        val startId = if (row.allDay) ZoneOffset.UTC else zoneOf(row.zone)
        setTime(target, "DTSTART", row.start, row.allDay, startId, zones)
        // DTEND is always written, never below the start, and DURATION is removed, so recurring
        // rows carry DTEND too. The end zone falls back to the start zone.
        setTime(target, "DTEND", row.endMillis.coerceAtLeast(row.start), row.allDay, if (row.allDay) ZoneOffset.UTC else zoneOf(row.endZone ?: row.zone), zones)
        target.remove("DURATION")
        target.setText("SUMMARY", row.title.orEmpty()); target.setText("LOCATION", row.location); target.setText("DESCRIPTION", row.description)
        // A null or blank rule removes RRULE.
        row.rrule?.takeIf { it.isNotBlank() }?.let { target.set("RRULE", it) } ?: target.remove("RRULE")
        row.rdate?.takeIf { it.isNotBlank() }?.let { writeDates(target, "RDATE", parseAndroidDates(it, row.allDay), row) } ?: target.remove("RDATE")
        // Any other status value leaves an existing STATUS unchanged.
        when (row.status) { CalendarContract.Events.STATUS_TENTATIVE -> target.set("STATUS", "TENTATIVE"); CalendarContract.Events.STATUS_CONFIRMED -> target.set("STATUS", "CONFIRMED"); CalendarContract.Events.STATUS_CANCELED -> target.set("STATUS", "CANCELLED") }
        // Busy rows set OPAQUE only where TRANSP already exists or the component is new, so an
        // absent TRANSP stays absent.
        if (row.availability == CalendarContract.Events.AVAILABILITY_FREE) target.set("TRANSP", "TRANSPARENT") else if (target.prop("TRANSP") != null || newUid) target.set("TRANSP", "OPAQUE")
        // An unknown access level removes CLASS.
        when (row.access) { CalendarContract.Events.ACCESS_PUBLIC -> target.set("CLASS", "PUBLIC"); CalendarContract.Events.ACCESS_PRIVATE -> target.set("CLASS", "PRIVATE"); CalendarContract.Events.ACCESS_CONFIDENTIAL -> target.set("CLASS", "CONFIDENTIAL"); else -> target.remove("CLASS") }
        // Existing alarms are left untouched unless the reminder minutes changed.
        if (newUid || baseline == null || baseline.reminders.sorted() != row.reminders.sorted()) {
            // The comparison ignores order but counts duplicates; on any difference all VALARMs
            // are replaced.
            target.children.removeAll { it.name == "VALARM" }
            row.reminders.distinct().sorted().forEach { minutes ->
                target.children.add(Component("VALARM").apply {
                    set("ACTION", "DISPLAY"); set("DESCRIPTION", "Reminder")
                    set("TRIGGER", when {
                        // Triggers use the largest unit that divides evenly: 1440 gives -P1D, 120
                        // gives -PT2H, 90 gives -PT90M, and 0 gives PT0M.
                        minutes == 0 -> "PT0M"; minutes % 1440 == 0 -> "-P" + minutes / 1440 + "D"
                        minutes % 60 == 0 -> "-PT" + minutes / 60 + "H"; else -> "-PT" + minutes + "M"
                    })
                })
            }
        }
        target.set("DTSTAMP", utc(stamp.toEpochMilli())); target.set("LAST-MODIFIED", utc(stamp.toEpochMilli()))
        // SEQUENCE is 0 for new components; otherwise it is the previous value plus one, with a
        // missing or non-numeric value counted as 0.
        if (newUid) { target.set("CREATED", utc(stamp.toEpochMilli())); target.set("SEQUENCE", "0") }
        else { val sequence = target.text("SEQUENCE")?.trim()?.toIntOrNull() ?: 0; target.set("SEQUENCE", (sequence + 1).toString()) }
    }

    /** Parses the provider's RDATE/EXDATE text: items with an optional `TZID;` prefix and comma-separated values. Invalid values are skipped. */
    fun parseAndroidDates(text: String, allDay: Boolean): List<Long> =
        text.split('\n').flatMap { item ->
            val semi = item.indexOf(';')
            // An item such as TZID;v1,v2 uses its prefix as the zone id; a leading ';' (semi == 0)
            // is not treated as a prefix.
            val tzid = if (semi > 0) item.substring(0, semi) else null
            (if (semi > 0) item.substring(semi + 1) else item).split(',').mapNotNull {
                // Values are read by at with no calendar and UTC as fallback, forced to dates for
                // all-day rows; values that don't parse are skipped.
                it.trim().takeIf(String::isNotEmpty)?.let { v -> at(v, null, tzid ?: "UTC", null, ZoneOffset.UTC, if (allDay) true else null)?.instant }
            }
        }

    /** RDATE/EXDATE properties as the provider's comma-separated text: dates for all-day events, UTC date-times otherwise. */
    fun dates(list: List<Prop>, cal: Component?, fallback: ZoneId, allDay: Boolean): String? =
        list.filter { !it.param("VALUE").equals("PERIOD", ignoreCase = true) }.flatMap { p -> p.value.split(',').mapNotNull { at(it, p.param("VALUE"), p.param("TZID"), cal, fallback, if (allDay) true else null
        )?.let { a -> if (allDay) a.local.toLocalDate().format(DATE) else utc(a.instant) } } }
            .distinct().takeIf { it.isNotEmpty() }?.joinToString(",")

    /** Replaces [name] on [target] with [list]: dates for all-day rows, UTC date-times or local date-times in the row's zone otherwise. */
    fun writeDates(target: Component, name: String, list: List<Long>, row: EventRow) {
        // The old property is always removed first, so an empty list simply clears it.
        target.remove(name)
        if (list.isEmpty()) return
        // Values are deduplicated and sorted in ascending order before formatting.
        val sorted = list.distinct().sorted()
        if (row.allDay) {
            // All-day values are formatted as UTC dates, matching the UTC-midnight instants used
            // for dates throughout.
            target.props.add(Prop(name, sorted.joinToString(",") { LocalDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.UTC).format(DATE) }, listOf("VALUE" to "DATE")))
            return
        }
        val zone = zoneOf(row.zone)
        // UTC rows, including those with a blank or unknown zone, get Z-suffixed values without
        // TZID.
        if (zone == ZoneOffset.UTC) {
            target.props.add(Prop(name, sorted.joinToString(",") { utc(it) }, emptyList()))
        } else {
            target.props.add(Prop(name, sorted.joinToString(",") { LocalDateTime.ofInstant(Instant.ofEpochMilli(it), zone).format(LOCAL) }, listOf("TZID" to zone.id)))
        }
    }

    /**
     * Writes one time property: a DATE value for all-day rows, the Z form for UTC zones, and
     * otherwise local time with TZID, recording that zone for VTIMEZONE generation.
     */
    fun setTime(target: Component, name: String, millis: Long, allDay: Boolean, zone: ZoneId, zones: MutableSet<ZoneId>) {
        val instant = Instant.ofEpochMilli(millis)
        if (allDay) target.set(name, LocalDateTime.ofInstant(instant, ZoneOffset.UTC).format(DATE), listOf("VALUE" to "DATE"))
        else if (zone == ZoneOffset.UTC || zone.id == "UTC") target.set(name, utc(millis))
        else { zones += zone; target.set(name, LocalDateTime.ofInstant(instant, zone).format(LOCAL), listOf("TZID" to zone.id)) }
    }

    /** Formats epoch millis as a UTC date-time. */
    fun utc(v: Long) = LocalDateTime.ofInstant(Instant.ofEpochMilli(v), ZoneOffset.UTC).format(LOCAL) + "Z"

    /**
     * Null, blank, "UTC" and any id that ZoneId.of rejects all yield UTC.
     */
    fun zoneOf(id: String?): ZoneId = runCatching { if (id.isNullOrBlank() || id == "UTC") ZoneOffset.UTC else ZoneId.of(id) }.getOrDefault(ZoneOffset.UTC)
    /**
     * Both UTC and Etc/UTC are stored under the name UTC, which zoneOf maps back to UTC.
     */
    fun idOf(zone: ZoneId) = if (zone == ZoneOffset.UTC || zone.id == "Etc/UTC") "UTC" else zone.id

    /** Event length in the provider's duration format: whole days (at least one) for all-day events, seconds otherwise. */
    fun androidDuration(millis: Long, allDay: Boolean): String =
        if (allDay) "P" + (millis / 86_400_000).coerceAtLeast(1) + "D" else "P" + millis / 1_000 + "S"


    /** Parses an iCalendar duration; null if it doesn't match or has no parts. */
    fun duration(v: String): Duration? {
        // The input is trimmed and upper-cased before matching.
        val m = DUR.matchEntire(v.trim().uppercase()) ?: return null
        // Rejects a bare P or a signed P, which the all-optional pattern accepts.
        if (m.groupValues.drop(2).all(String::isEmpty)) return null
        // Each week counts as seven days, so -P1W2DT3H gives 9 days and 3 hours, negated by the
        // sign.
        val value = Duration.ofDays(m.groupValues[2].toLongOrNull()?.times(7) ?: 0)
            .plusDays(m.groupValues[3].toLongOrNull() ?: 0)
            .plusHours(m.groupValues[4].toLongOrNull() ?: 0)
            .plusMinutes(m.groupValues[5].toLongOrNull() ?: 0)
            .plusSeconds(m.groupValues[6].toLongOrNull() ?: 0)
        return if (m.groupValues[1] == "-") value.negated() else value
    }
}
