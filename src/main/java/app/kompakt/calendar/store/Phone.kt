/*
 * Reads and writes the device's calendar provider through one shared ContentResolver. Reads turn
 * cursor rows into Cal, Occurrence, Detail and Attendee values. occurrences, upcoming and search
 * only build a provider URI and a selection, then hand both to read. Writes build event rows with
 * the companion values helper and only then call setReminders, because reminder rows need the
 * event id that the insert returns. Most reads catch failures and give an empty list or null, but
 * reminders, updateOne, setReminders and the plain writes let provider exceptions reach the
 * caller.
 */
package app.kompakt.calendar.store

import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.provider.CalendarContract
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.model.EventMap
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.JulianFields

/**
 * Raw read/write for the on-device [CalendarContract] provider. Most reads return an empty list
 * or null when the provider query fails (for example without READ_CALENDAR permission).
 */
class Phone(context: CalendarApp) {

    /**
     * Shared by every query, insert, update and delete in this class.
     */
    val resolver = context.contentResolver

    /**
     * A null cursor or a thrown exception yields an empty list. The display name falls back to the
     * account name, then to an empty string. In the sort, false orders before true, so calendars
     * of type LOCAL come first, then the rest by account and then by name. For example, a LOCAL
     * calendar named "Zeta" sorts ahead of a synced calendar named "Alpha".
     */
    fun calendars(): List<Cal> = runCatching {
        resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.CALENDAR_COLOR,
                CalendarContract.Calendars.OWNER_ACCOUNT,
                CalendarContract.Calendars.SYNC_EVENTS,
            ),
            null, null, null,
        )?.use { c ->
            buildList {
                // Columns are read by position, so the indexes must follow the projection order
                // above.
                while (c.moveToNext()) {
                    add(
                        Cal(
                            id = c.getLong(0),
                            name = c.getString(1) ?: c.getString(2) ?: "",
                            account = c.getString(2) ?: "",
                            type = c.getString(3) ?: "",
                            access = c.getInt(4),
                            color = c.getInt(5),
                            owner = c.getString(6),
                            sync = c.getInt(7) != 0,
                        )
                    )
                }
            }
        }.orEmpty()
    }.getOrNull().orEmpty()
        .sortedWith(compareBy({ it.type != "LOCAL" }, { it.account }, { it.name }))

    /** Instances from the Julian day of [from] to that of [to] in the given calendars, cancelled ones left out. */
    fun occurrences(
        from: LocalDate,
        to: LocalDate,
        ids: Set<Long>,
    ): List<Occurrence> {
        // With no calendars there is nothing to match, and this also avoids building an empty IN
        // list.
        if (ids.isEmpty()) return emptyList()
        // CONTENT_BY_DAY_URI takes the first and last Julian day numbers as two path segments.
        // Consecutive dates differ by one, so a range from a day to the next day covers two days
        // of instances.
        val uri = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon()
            .appendPath(from.getLong(JulianFields.JULIAN_DAY).toInt().toString())
            .appendPath(to.getLong(JulianFields.JULIAN_DAY).toInt().toString())
            .build()
        // The ids are written straight into the SQL text. Rows with a null status are kept
        // alongside those not cancelled, so cancelled exception rows made by deleteOne drop out of
        // the results.
        return read(
            uri,
            "calendar_id IN (${ids.joinToString(",")}) AND " +
                "(${CalendarContract.Events.STATUS} IS NULL OR " +
                "${CalendarContract.Events.STATUS}!=${CalendarContract.Events.STATUS_CANCELED})",
        )
    }

    /** Instances from [today] to a year ahead in the given calendars. */
    fun upcoming(today: LocalDate, ids: Set<Long>): List<Occurrence> = occurrences(today, today.plusDays(365), ids)

    /** Instances whose title, notes or place hold [q], from a year before [today] to two years after. */
    fun search(q: String, today: LocalDate, ids: Set<Long>): List<Occurrence> {
        // A blank query returns nothing rather than matching every instance.
        if (ids.isEmpty() || q.isBlank()) return emptyList()
        // The search window is bounded by local midnight in the system zone, expressed as epoch
        // milliseconds.
        val zone = ZoneId.systemDefault()
        // CONTENT_SEARCH_URI takes begin millis, end millis and then the search text as path
        // segments, with surrounding spaces trimmed from the text.
        val uri = CalendarContract.Instances.CONTENT_SEARCH_URI.buildUpon()
            .appendPath(today.minusYears(1).atStartOfDay(zone).toInstant().toEpochMilli().toString())
            .appendPath(today.plusYears(2).atStartOfDay(zone).toInstant().toEpochMilli().toString())
            .appendPath(q.trim()).build()
        // The filter is the same as in occurrences, except the calendar column is named through
        // Instances.
        return read(
            uri,
            "${CalendarContract.Instances.CALENDAR_ID} IN (${ids.joinToString(",")}) AND " +
                "(${CalendarContract.Events.STATUS} IS NULL OR " +
                "${CalendarContract.Events.STATUS}!=${CalendarContract.Events.STATUS_CANCELED})",
        )
    }

    /**
     * Shared reader for the Instances URIs. Rows are sorted by start day, then all-day rows ahead
     * of timed ones on the same day, then by begin time, then by title.
     */
    fun read(uri: Uri, selection: String?): List<Occurrence> = runCatching {
        resolver.query(
            uri,
            arrayOf(
                CalendarContract.Instances.EVENT_ID,           // 0
                CalendarContract.Instances.BEGIN,              // 1
                CalendarContract.Instances.END,                // 2
                CalendarContract.Instances.START_DAY,          // 3 Julian
                CalendarContract.Instances.END_DAY,            // 4 Julian
                CalendarContract.Instances.START_MINUTE,       // 5
                CalendarContract.Instances.END_MINUTE,         // 6
                CalendarContract.Instances.TITLE,              // 7
                CalendarContract.Instances.EVENT_LOCATION,     // 8
                CalendarContract.Instances.ALL_DAY,            // 9
                CalendarContract.Instances.CALENDAR_ID,        // 10
                CalendarContract.Instances.RRULE,              // 11
                CalendarContract.Instances.ORIGINAL_ID,        // 12
            ),
            selection, null,
            "${CalendarContract.Instances.START_DAY} ASC, " +
                "${CalendarContract.Instances.ALL_DAY} DESC, " +
                "${CalendarContract.Instances.BEGIN} ASC, " +
                "${CalendarContract.Instances.TITLE} ASC",
        )?.use { c ->
            buildList {
                // Indexes match the numbered projection comments above.
                while (c.moveToNext()) {
                    // The Julian START_DAY and END_DAY become LocalDate values through
                    // LocalDate.MIN.with. A blank location becomes null. repeats is true when the
                    // row has an RRULE, meaning it belongs to a series, or an ORIGINAL_ID, meaning
                    // it is an exception to one.
                    add(
                        Occurrence(
                            eventId = c.getLong(0),
                            begin = c.getLong(1),
                            end = c.getLong(2),
                            startDay = LocalDate.MIN.with(JulianFields.JULIAN_DAY, c.getInt(3).toLong()),
                            endDay = LocalDate.MIN.with(JulianFields.JULIAN_DAY, c.getInt(4).toLong()),
                            startMinute = c.getInt(5),
                            endMinute = c.getInt(6),
                            title = c.getString(7) ?: "",
                            location = c.getString(8)?.ifBlank { null },
                            allDay = c.getInt(9) != 0,
                            calendarId = c.getLong(10),
                            repeats = !c.isNull(11) || !c.isNull(12),
                        )
                    )
                }
            }
        }.orEmpty()
    }.getOrElse { emptyList() }   // a failed query reads as no occurrences

    /**
     * Returns null when the event row is missing or when any step throws. That includes the
     * reminders and attendees queries made while building the result. The return null inside use
     * leaves detail directly.
     */
    fun detail(id: Long): Detail? = runCatching {
        resolver.query(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
            arrayOf(
                CalendarContract.Events._ID,                    // 0
                CalendarContract.Events.CALENDAR_ID,            // 1
                CalendarContract.Events.TITLE,                  // 2
                CalendarContract.Events.EVENT_LOCATION,         // 3
                CalendarContract.Events.DESCRIPTION,            // 4
                CalendarContract.Events.DTSTART,                // 5
                CalendarContract.Events.DTEND,                  // 6
                CalendarContract.Events.DURATION,               // 7
                CalendarContract.Events.ALL_DAY,                // 8
                CalendarContract.Events.EVENT_TIMEZONE,         // 9
                CalendarContract.Events.RRULE,                  // 10
                CalendarContract.Events.ORGANIZER,              // 11
                CalendarContract.Events.ORIGINAL_ID,            // 12
                CalendarContract.Events.STATUS,                 // 13
            ),
            null, null, null,
        )?.use { c ->
            if (!c.moveToFirst()) return null
            // Both start and end are epoch milliseconds.
            val start = c.getLong(5)
            val allDay = c.getInt(8) != 0
            // Recurring rows carry DURATION instead of DTEND: accept both.
            val end = if (!c.isNull(6)) c.getLong(6) else {
                // When DURATION is missing or EventMap.duration returns null, the fallback is one
                // day for all-day events and one hour otherwise. For example, an all-day row
                // starting at 0 with neither DTEND nor DURATION ends at 86,400,000.
                val fallback = if (allDay) 86_400_000L else 3_600_000L
                start + (c.getString(7)?.let { EventMap.duration(it)?.toMillis() } ?: fallback)
            }
            // A missing timezone reads as "UTC". originalId and status stay null when their
            // columns are null, instead of becoming 0.
            Detail(
                id = c.getLong(0),
                calendarId = c.getLong(1),
                title = c.getString(2) ?: "",
                location = c.getString(3) ?: "",
                notes = c.getString(4) ?: "",
                start = start,
                end = end,
                allDay = allDay,
                zone = c.getString(9) ?: "UTC",
                rrule = c.getString(10),
                reminders = reminders(id),
                attendees = attendees(id),
                organizer = c.getString(11),
                originalId = if (c.isNull(12)) null else c.getLong(12),
                status = if (c.isNull(13)) null else c.getInt(13),
            )
        }
    }.getOrNull()

    /**
     * A failed query or a null cursor gives an empty list.
     */
    fun attendees(eventId: Long): List<Attendee> =
        runCatching {
            resolver.query(
                CalendarContract.Attendees.CONTENT_URI,
                arrayOf(
                    CalendarContract.Attendees.ATTENDEE_NAME,
                    CalendarContract.Attendees.ATTENDEE_EMAIL,
                    CalendarContract.Attendees.ATTENDEE_STATUS,
                    CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
                ),
                "${CalendarContract.Attendees.EVENT_ID}=?", arrayOf(eventId.toString()), null,
            )?.use { c ->
                buildList {
                    while (c.moveToNext()) {
                        // Skip the organizer's row when it has no email.
                        if (c.getInt(3) == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER &&
                            c.getString(1) == null
                        ) continue
                        // A null name or email becomes an empty string.
                        add(Attendee(status = c.getInt(2), name = c.getString(0) ?: "", email = c.getString(1) ?: ""))
                    }
                }
            }
        }.getOrNull().orEmpty()

    /**
     * Lead times are in minutes, with duplicates removed and sorted ascending. Nothing here
     * catches exceptions: inside detail they turn the whole result into null.
     */
    fun reminders(eventId: Long): List<Int> =
        resolver.query(
            CalendarContract.Reminders.CONTENT_URI,
            arrayOf(CalendarContract.Reminders.MINUTES),
            "${CalendarContract.Reminders.EVENT_ID}=?", arrayOf(eventId.toString()), null,
        )?.use { c -> buildList { while (c.moveToNext()) add(c.getInt(0)) } }.orEmpty()
            .distinct().sorted()

    /** The calendar's [Cal], or null when it is not on this device. */
    fun calendar(id: Long): Cal? = calendars().firstOrNull { it.id == id }

    // ---- writes ----

    fun insert(draft: Draft): Long? {
        // Returns null when the target calendar is not on the device. Each call re-reads every
        // calendar to check this.
        val cal = calendar(draft.calendarId) ?: return null
        // A blank or null rrule produces a single event that stores DTEND.
        val event = values(draft, cal, recurring = !draft.rrule.isNullOrBlank()).apply {
            put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED)
            // All-day events are marked free, timed ones busy.
            put(
                CalendarContract.Events.AVAILABILITY,
                if (draft.allDay) CalendarContract.Events.AVAILABILITY_FREE
                else CalendarContract.Events.AVAILABILITY_BUSY,
            )
        }
        // A null URI from the provider means no id, so insert returns null.
        val id = resolver.insert(CalendarContract.Events.CONTENT_URI, event)?.let(ContentUris::parseId)
            ?: return null
        // Reminders are written only after the event exists, because they are keyed by its id.
        setReminders(id, draft.reminders)
        return id
    }

    /**
     * @return the event's id afterwards: equal to [id] for an in-place update, but a NEW id when
     * the event moved to another calendar and was re-inserted there.
     */
    fun update(id: Long, draft: Draft): Long? {
        // Returns null when the existing event cannot be read.
        val current = detail(id) ?: return null
        // A calendar change is handled as insert plus delete, so the caller receives a new id.
        if (current.calendarId != draft.calendarId) {
            // Insert under the target first, so a failed insert never loses the original.
            val newId = insert(draft) ?: return null
            // The count returned by delete is not checked. If the delete has no effect, both
            // copies remain.
            resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null)
            return newId
        }
        // This may be null when the calendar is missing. values then leaves ORGANIZER out, so the
        // stored organizer stays unchanged.
        val cal = calendar(draft.calendarId)
        // The updated row count is not checked, and the reminders are rewritten either way.
        resolver.update(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
            values(draft, cal, recurring = !draft.rrule.isNullOrBlank()), null, null,
        )
        setReminders(id, draft.reminders)
        // Within the same calendar, the id stays the same.
        return id
    }

    /** Deletes the event, every occurrence of a series. */
    fun delete(id: Long) = resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null)

    /**
     * The exception row is matched to its occurrence by ORIGINAL_INSTANCE_TIME, the occurrence's
     * original start in millis. Its cancelled status hides it from occurrences and search.
     */
    fun deleteOne(eventId: Long, instanceTime: Long) {
        // Cancels a single occurrence through a cancelled exception row.
        resolver.insert(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_EXCEPTION_URI, eventId),
            ContentValues().apply {
                put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, instanceTime)
                put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED)
            },
        )
    }

    /** Edit one occurrence of a recurring series via an exception row. */
    fun updateOne(id: Long, instanceTime: Long, draft: Draft): Long? {
        // Reads the series' _SYNC_ID, all-day flag and calendar id. Returns null when the series
        // row is missing, and does not catch exceptions.
        val series = resolver.query(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
            arrayOf(CalendarContract.Events._SYNC_ID, CalendarContract.Events.ALL_DAY, CalendarContract.Events.CALENDAR_ID),
            null, null, null,
        )?.use { c -> if (c.moveToFirst()) Triple(c.getString(0), c.getInt(1) != 0, c.getLong(2)) else null }
            ?: return null
        // The exception is forced into the series' calendar and built as non-recurring, so it
        // stores DTEND and nulls RRULE and DURATION.
        val exception = values(draft.copy(calendarId = series.third), calendar(series.third), recurring = false).apply {
            // These ORIGINAL_* columns tie the new row to the parent series and to the occurrence
            // it replaces.
            put(CalendarContract.Events.ORIGINAL_ID, id)
            // A sync id is added only when the series has one.
            series.first?.let { put(CalendarContract.Events.ORIGINAL_SYNC_ID, it) }
            put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, instanceTime)
            // Records whether the parent series was all-day, independent of the draft's own flag.
            put(CalendarContract.Events.ORIGINAL_ALL_DAY, if (series.second) 1 else 0)
            put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED)
        }
        // Inserted through the plain Events URI rather than the exception URI used by deleteOne.
        val uri = resolver.insert(CalendarContract.Events.CONTENT_URI, exception) ?: return null
        val eventId = ContentUris.parseId(uri)
        // Reminders are written only for a positive id.
        if (eventId > 0) setReminders(eventId, draft.reminders)
        return eventId
    }

    /**
     * Replaces all reminders for the event: the old ones are deleted, then each distinct lead time
     * is inserted in ascending order as an alert. An empty list just clears them. Each insert is a
     * separate call, so a failure partway leaves only some reminders written.
     */
    fun setReminders(eventId: Long, minutes: List<Int>) {
        resolver.delete(
            CalendarContract.Reminders.CONTENT_URI,
            "${CalendarContract.Reminders.EVENT_ID}=?", arrayOf(eventId.toString()),
        )
        minutes.distinct().sorted().forEach { lead ->
            resolver.insert(
                CalendarContract.Reminders.CONTENT_URI,
                ContentValues().apply {
                    put(CalendarContract.Reminders.EVENT_ID, eventId)
                    put(CalendarContract.Reminders.MINUTES, lead)
                    put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
                },
            )
        }
    }

    companion object {
        /**
         * Builds the event row shared by insert, update and updateOne. Text fields are trimmed.
         * All-day events use the UTC zone, and timed events use the draft's zone id. HAS_ALARM is
         * 1 exactly when the draft has reminders.
         */
        fun values(draft: Draft, cal: Cal?, recurring: Boolean) = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, draft.calendarId)
            put(CalendarContract.Events.TITLE, draft.title.trim())
            put(CalendarContract.Events.EVENT_LOCATION, draft.location.trim())
            put(CalendarContract.Events.DESCRIPTION, draft.notes.trim())
            put(CalendarContract.Events.DTSTART, draft.startMillis)
            put(CalendarContract.Events.ALL_DAY, if (draft.allDay) 1 else 0)
            // All-day values are UTC midnight by convention.
            put(CalendarContract.Events.EVENT_TIMEZONE, if (draft.allDay) "UTC" else draft.zone.id)
            // For example, a start of 0 and an end of 5,400,000 give 5,400,000 ms. A recurring row
            // passes this length to EventMap.androidDuration.
            val length = draft.endMillis - draft.startMillis
            if (recurring) {
                // Recurring rows store DURATION and RRULE instead of DTEND.
                putNull(CalendarContract.Events.DTEND)
                put(CalendarContract.Events.DURATION, EventMap.androidDuration(length, draft.allDay))
                put(CalendarContract.Events.RRULE, draft.rrule)
            } else {
                put(CalendarContract.Events.DTEND, draft.endMillis)
                putNull(CalendarContract.Events.DURATION)
                putNull(CalendarContract.Events.RRULE)
            }
            put(CalendarContract.Events.HAS_ALARM, if (draft.reminders.isNotEmpty()) 1 else 0)
            // The organizer is the calendar's owner address, when known.
            cal?.owner?.let { put(CalendarContract.Events.ORGANIZER, it) }
        }
    }
}
