// A stand-in for Android's calendar provider (authority com.android.calendar, CalendarContract),
// written for this project: Robolectric has none. The tests and the app's start under Robolectric
// register it with Robolectric.setupContentProvider(CalendarProvider::class.java, "com.android.calendar").
// It keeps Calendars, Events, Reminders, Attendees and CalendarAlerts in an in-memory SQLite
// database and expands Instances on each query with lib-recur.
package stubs.provider

import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CalendarContract
import org.dmfs.rfc5545.DateTime
import org.dmfs.rfc5545.Duration
import org.dmfs.rfc5545.RecurrenceSet
import org.dmfs.rfc5545.recur.RecurrenceRule
import org.dmfs.rfc5545.recurrenceset.Difference
import org.dmfs.rfc5545.recurrenceset.Merged
import org.dmfs.rfc5545.recurrenceset.OfList
import org.dmfs.rfc5545.recurrenceset.OfRuleAndFirst
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.JulianFields
import java.util.TimeZone

class CalendarProvider : ContentProvider() {

    /**
     * The helper gets no file name, so the tables are held in memory and disappear with this
     * provider instance, whereas Android's calendar provider keeps its database on disk.
     */
    private val db: SQLiteDatabase by lazy {
        object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) = create(db)
            override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}
        }.writableDatabase
    }

    override fun onCreate() = true

    /**
     * Every URI gives null here, unlike Android's calendar provider, which answers with a MIME
     * type for an event list, a single event and its other URIs.
     */
    override fun getType(uri: Uri): String? = null

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val code = matcher.match(uri)
        if (code >= WHEN) return instances(code, uri, projection, selection, selectionArgs, sortOrder)
        val table = table(code)
        val (where, args) = select(uri, code, selection, selectionArgs)
        return db.query(VIEWS[table] ?: table, projection, where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val code = matcher.match(uri)
        val v = ContentValues(values ?: ContentValues())
        val table = if (code == EXCEPTION) "Events" else table(code)
        if (table == "Calendars") for (key in listOf(CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE)) {
            if (!v.containsKey(key)) uri.getQueryParameter(key)?.let { v.put(key, it) }
        }
        if (table == "Events" && !sync(uri)) v.put("dirty", 1)
        if (code == EXCEPTION) exception(ContentUris.parseId(uri), v, sync(uri))
        // New events are stored with whatever columns they bring. Android's provider throws
        // IllegalArgumentException for an event that lacks, for instance, dtstart or
        // eventTimezone.
        val id = db.insertOrThrow(table, null, v)
        if (table == "Events") link()
        changed(uri)
        val path = if (table == "Events") "events" else PATHS[code / 2].first
        return ContentUris.withAppendedId(Uri.parse("content://$AUTHORITY/$path"), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val code = matcher.match(uri)
        val table = table(code)
        val v = ContentValues(values ?: ContentValues())
        val (where, args) = select(uri, code, selection, selectionArgs)
        val n = if (table == "Events") {
            if (!sync(uri)) v.put("dirty", 1)
            db.update(table, v, eventIds(where), args).also { link() }
        } else db.update(table, v, where, args)
        changed(uri)
        return n
    }

    /**
     * An app's delete of an event only marks it (and its exceptions) deleted and dirty, for its sync
     * adapter to remove; a sync adapter's delete, or one in a LOCAL calendar, removes the rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val code = matcher.match(uri)
        val table = table(code)
        val (where, args) = select(uri, code, selection, selectionArgs)
        val n = when (table) {
            "Events" -> {
                val found = db.rawQuery("SELECT _id, account_type FROM view_events" + (where?.let { " WHERE $it" } ?: ""), args)
                    .use { c -> buildList { while (c.moveToNext()) add(c.getLong(0) to c.getString(1)) } }
                for ((id, type) in found) {
                    val both = arrayOf("$id", "$id")
                    if (sync(uri) || type == CalendarContract.ACCOUNT_TYPE_LOCAL) db.delete("Events", "_id=? OR original_id=?", both)
                    else db.execSQL("UPDATE Events SET deleted=1, dirty=1 WHERE _id=? OR original_id=?", both)
                }
                found.size
            }
            "Calendars" -> db.delete(table, where, args).also { db.delete("Events", "calendar_id NOT IN (SELECT _id FROM Calendars)", null) }
            else -> db.delete(table, where, args)
        }
        // What belonged to removed events goes with them.
        for (t in listOf("Reminders", "Attendees", "CalendarAlerts")) db.delete(t, "event_id NOT IN (SELECT _id FROM Events)", null)
        changed(uri)
        return n
    }

    /** Runs the operations op by op (back-references work as usual), all in one transaction. */
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
        db.beginTransaction()
        try {
            return super.applyBatch(operations).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /** A change that no sync adapter made asks for an upload sync, as Android's provider does. */
    private fun changed(uri: Uri) = context!!.contentResolver.notifyChange(CalendarContract.CONTENT_URI, null, !sync(uri))

    private fun sync(uri: Uri) = uri.getBooleanQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, false)

    private fun table(code: Int) =
        if (code in 0 until EXCEPTION) PATHS[code / 2].second else throw IllegalArgumentException("Unknown calendar URI")

    /** The row id of an item URI, the URI's account (for Calendars and Events), then the caller's selection. */
    private fun select(uri: Uri, code: Int, selection: String?, selectionArgs: Array<out String>?): Pair<String?, Array<String>> {
        val clauses = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (code % 2 == 1) { clauses += "_id=?"; args += uri.lastPathSegment!! }
        val name = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME)
        val type = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE)
        if (code / 2 <= 1 && name != null && type != null) { clauses += "account_name=? AND account_type=?"; args += listOf(name, type) }
        if (selection != null) { clauses += "($selection)"; args += selectionArgs.orEmpty() }
        return clauses.joinToString(" AND ").ifEmpty { null } to args.toTypedArray()
    }

    /** Events are chosen through view_events, so a selection may name calendar columns too. */
    private fun eventIds(where: String?) = "_id IN (SELECT _id FROM view_events" + (where?.let { " WHERE $it" } ?: "") + ")"

    /** An exception of event [master] (CONTENT_EXCEPTION_URI): the master's fields, then [v]'s. */
    private fun exception(master: Long, v: ContentValues, sync: Boolean) {
        val row = db.query("Events", null, "_id=?", arrayOf("$master"), null, null, null).use { c ->
            require(c.moveToFirst()) { "No event $master" }
            ContentValues().also { DatabaseUtils.cursorRowToContentValues(c, it) }
        }
        val time = requireNotNull(v.getAsLong(CalendarContract.Events.ORIGINAL_INSTANCE_TIME)) { "No originalInstanceTime" }
        val length = length(row.getAsLong("dtstart"), row.getAsLong("dtend"), row.getAsString("duration"), row.getAsInteger("allDay") == 1, true)
        row.put("original_id", master)
        row.put("original_sync_id", row.getAsString("_sync_id"))
        for (key in listOf("_id", "_sync_id", "rrule", "rdate", "exrule", "exdate", "duration", "lastDate", "dirty", "deleted")) row.remove(key)
        row.put("originalAllDay", row.getAsInteger("allDay"))
        row.put("dtstart", time)
        row.putAll(v)
        if (!v.containsKey("dtend")) row.put("dtend", row.getAsLong("dtstart") + length)
        v.clear()
        v.putAll(row)
        if (!sync) db.execSQL("UPDATE Events SET dirty=1 WHERE _id=?", arrayOf("$master"))
    }

    /** Joins exceptions and their series both ways, by original_id and by original_sync_id. */
    private fun link() {
        db.execSQL(
            "UPDATE Events SET original_id=(SELECT m._id FROM Events m WHERE m._sync_id=Events.original_sync_id " +
                "AND m.calendar_id=Events.calendar_id) WHERE original_id IS NULL AND original_sync_id IS NOT NULL"
        )
        db.execSQL(
            "UPDATE Events SET original_sync_id=(SELECT m._sync_id FROM Events m WHERE m._id=Events.original_id) " +
                "WHERE original_sync_id IS NULL AND original_id IS NOT NULL"
        )
    }

    /**
     * Instances/when/{begin}/{end}, whenbyday/{startDay}/{endDay} (Julian days in the default zone)
     * and search/{begin}/{end}/{words}: the instances are expanded into the Instances table, then
     * the caller's selection and order run over view_instances.
     */
    @Synchronized
    private fun instances(
        code: Int, uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val segments = uri.pathSegments
        val a = segments[2].toLong()
        val b = segments[3].toLong()
        val zone = ZoneId.systemDefault()
        val clauses = mutableListOf<String>()
        val args = mutableListOf("$b", "$a")
        val (from, to) = if (code == BY_DAY) {
            clauses += "startDay<=? AND endDay>=?"
            // A day's slack on each side, as all-day instances keep to UTC days.
            fun midnight(day: Long) = LocalDate.EPOCH.with(JulianFields.JULIAN_DAY, day).atStartOfDay(zone).toInstant().toEpochMilli()
            midnight(a) - DAY to midnight(b + 1) + DAY
        } else {
            clauses += "begin<=? AND \"end\">=?"
            a to b
        }
        if (code == SEARCH) for (word in segments[4].split(' ').filter { it.isNotBlank() }) {
            clauses += "(title LIKE ? OR description LIKE ? OR eventLocation LIKE ?)"
            repeat(3) { args += "%$word%" }
        }
        if (selection != null) { clauses += "($selection)"; args += selectionArgs.orEmpty() }
        db.beginTransaction()
        try {
            expand(from, to, zone)
            val c = db.query("view_instances", projection, clauses.joinToString(" AND "), args.toTypedArray(), null, null, sortOrder ?: "begin ASC")
            db.setTransactionSuccessful()
            // A copy, so the next query's expansion cannot change what this cursor reads.
            return c.use { copy(it) }
        } finally {
            db.endTransaction()
        }
    }

    /** Fills Instances with what the events not deleted have from [from] to [to]. */
    private fun expand(from: Long, to: Long, local: ZoneId) {
        db.delete("Instances", null, null)
        // Series instances that an exception moves or cancels.
        val replaced = HashSet<Pair<Long, Long>>()
        db.rawQuery(
            "SELECT original_id, originalInstanceTime FROM Events WHERE deleted=0 AND original_id IS NOT NULL " +
                "AND originalInstanceTime IS NOT NULL", null,
        ).use { c -> while (c.moveToNext()) replaced += c.getLong(0) to c.getLong(1) }
        db.rawQuery(
            "SELECT _id, dtstart, dtend, duration, allDay, eventTimezone, rrule, rdate, exdate, original_id FROM Events " +
                "WHERE deleted=0 AND dtstart<=? AND NOT (original_id IS NOT NULL AND eventStatus IS ?)",
            arrayOf("$to", "${CalendarContract.Events.STATUS_CANCELED}"),
        ).use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val start = c.getLong(1)
                val allDay = c.getInt(4) != 0
                val repeats = c.isNull(9) && !(c.isNull(6) && c.isNull(7))
                val length = length(start, if (c.isNull(2)) null else c.getLong(2), c.getString(3), allDay, repeats)
                val starts = if (!repeats) sequenceOf(start) else runCatching {
                    starts(start, allDay, c.getString(5), c.getString(6), c.getString(7), c.getString(8), from - length)
                }.getOrElse { sequenceOf(start) }
                for (s in starts) {
                    if (s > to) break
                    if (s + length >= from && (id to s) !in replaced) put(id, s, s + length, allDay, local)
                }
            }
        }
    }

    /** Start times of a series from [after] on, in order: DTSTART, RRULE and RDATE, less EXDATE. */
    private fun starts(
        start: Long, allDay: Boolean, zone: String?, rrule: String?, rdate: String?, exdate: String?, after: Long,
    ): Sequence<Long> {
        val tz = TimeZone.getTimeZone(if (allDay) "UTC" else zone ?: "UTC")
        fun at(ms: Long) = DateTime(tz, ms).let { if (allDay) it.toAllDay() else it }
        // EXRULE is never read here, so it removes no start, whereas Android's provider also
        // subtracts the dates an EXRULE gives.
        var set: RecurrenceSet = if (rrule != null) OfRuleAndFirst(RecurrenceRule(rrule), at(start)) else OfList(at(start))
        dates(rdate, allDay)?.let { set = Merged(set, it) }
        dates(exdate, allDay)?.let { set = Difference(set, it) }
        val found = set.iterator()
        found.fastForward(at(after))
        return found.asSequence().map { it.timestamp }
    }

    /** RDATE or EXDATE text as the provider keeps it: lines of "[TZID;]value,value". */
    private fun dates(text: String?, allDay: Boolean): RecurrenceSet? = text?.takeIf { it.isNotBlank() }?.let {
        OfList(it.lines().filter { line -> line.isNotBlank() }.flatMap { line ->
            val tz = line.substringBefore(';', "").takeIf { id -> id.isNotEmpty() }?.let(TimeZone::getTimeZone)
            line.substringAfter(';').split(',').map { v -> DateTime.parse(tz, v.trim()).let { d -> if (allDay) d.toAllDay() else d } }
        })
    }

    /** An instance row, its days and minutes in UTC for all-day events, else in [local]. */
    private fun put(id: Long, begin: Long, end: Long, allDay: Boolean, local: ZoneId) {
        val zone = if (allDay) ZoneOffset.UTC else local
        val s = Instant.ofEpochMilli(begin).atZone(zone)
        val e = Instant.ofEpochMilli(end).atZone(zone)
        val startDay = s.toLocalDate().getLong(JulianFields.JULIAN_DAY)
        var endDay = e.toLocalDate().getLong(JulianFields.JULIAN_DAY)
        var endMinute = e.hour * 60 + e.minute
        // An end at midnight closes the day before, at minute 1440.
        if (endMinute == 0 && endDay > startDay) { endDay--; endMinute = 1440 }
        db.insert("Instances", null, ContentValues().apply {
            put("event_id", id); put("begin", begin); put("end", end)
            put("startDay", startDay); put("endDay", endDay); put("startMinute", s.hour * 60 + s.minute); put("endMinute", endMinute)
        })
    }

    /** An event's length: DURATION first for a series, DTEND first otherwise; a day for all-day events without either. */
    private fun length(start: Long?, end: Long?, duration: String?, allDay: Boolean, repeats: Boolean): Long {
        // Android writes "P3600S" where RFC 5545 wants "PT3600S".
        val dur = duration?.let { runCatching { Duration.parse(it.replace(Regex("^([+-]?P)(?=\\d+[HMS])"), "$1T")).toMillis() }.getOrNull() }
        val span = if (start != null && end != null) end - start else null
        return (if (repeats) dur ?: span else span ?: dur) ?: if (allDay) DAY else 0
    }

    private fun copy(c: Cursor) = MatrixCursor(c.columnNames, c.count).apply {
        while (c.moveToNext()) addRow(Array(c.columnCount) { i ->
            when (c.getType(i)) {
                Cursor.FIELD_TYPE_NULL -> null
                Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                Cursor.FIELD_TYPE_BLOB -> c.getBlob(i)
                else -> c.getString(i)
            }
        })
    }

    private fun create(db: SQLiteDatabase) {
        fun many(prefix: String) = (1..10).joinToString("") { ", $prefix$it TEXT" }
        db.execSQL(
            "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, " +
                "_sync_id TEXT, dirty INTEGER DEFAULT 0, mutators TEXT, name TEXT, calendar_displayName TEXT, " +
                "calendar_color INTEGER, calendar_color_index TEXT, calendar_access_level INTEGER DEFAULT 700, " +
                "visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER NOT NULL DEFAULT 0, calendar_location TEXT, " +
                "calendar_timezone TEXT, ownerAccount TEXT, isPrimary INTEGER, canOrganizerRespond INTEGER DEFAULT 1, " +
                "canModifyTimeZone INTEGER DEFAULT 1, canPartiallyUpdate INTEGER DEFAULT 0, maxReminders INTEGER DEFAULT 5, " +
                "allowedReminders TEXT DEFAULT '0,1', allowedAvailability TEXT DEFAULT '0,1', " +
                "allowedAttendeeTypes TEXT DEFAULT '0,1,2', deleted INTEGER DEFAULT 0" + many("cal_sync") + ")"
        )
        db.execSQL(
            "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT, " +
                "eventLocation TEXT, description TEXT, eventColor INTEGER, eventColor_index TEXT, eventStatus INTEGER, " +
                "selfAttendeeStatus INTEGER DEFAULT 0, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, " +
                "eventEndTimezone TEXT, duration TEXT, allDay INTEGER NOT NULL DEFAULT 0, accessLevel INTEGER DEFAULT 0, " +
                "availability INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0, hasExtendedProperties INTEGER DEFAULT 0, " +
                "rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, original_id INTEGER, original_sync_id TEXT, " +
                "originalInstanceTime INTEGER, originalAllDay INTEGER, lastDate INTEGER, hasAttendeeData INTEGER DEFAULT 0, " +
                "guestsCanModify INTEGER DEFAULT 0, guestsCanInviteOthers INTEGER DEFAULT 1, guestsCanSeeGuests INTEGER DEFAULT 1, " +
                "organizer TEXT, isOrganizer INTEGER, customAppPackage TEXT, customAppUri TEXT, uid2445 TEXT, " +
                "_sync_id TEXT, dirty INTEGER DEFAULT 0, mutators TEXT, deleted INTEGER NOT NULL DEFAULT 0, " +
                "lastSynced INTEGER DEFAULT 0" + many("sync_data") + ")"
        )
        db.execSQL(
            "CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, " +
                "minutes INTEGER DEFAULT -1, method INTEGER DEFAULT 0)"
        )
        db.execSQL(
            "CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT, " +
                "attendeeEmail TEXT, attendeeStatus INTEGER DEFAULT 0, attendeeRelationship INTEGER DEFAULT 0, " +
                "attendeeType INTEGER DEFAULT 0, attendeeIdentity TEXT, attendeeIdNamespace TEXT)"
        )
        db.execSQL(
            "CREATE TABLE CalendarAlerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER NOT NULL, " +
                "\"end\" INTEGER NOT NULL, alarmTime INTEGER NOT NULL, creationTime INTEGER DEFAULT 0, " +
                "receivedTime INTEGER DEFAULT 0, notifyTime INTEGER DEFAULT 0, state INTEGER DEFAULT 0, minutes INTEGER)"
        )
        db.execSQL(
            "CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, " +
                "\"end\" INTEGER, startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER)"
        )
        db.execSQL(
            "CREATE VIEW view_events AS SELECT e.*, c.account_name, c.account_type, c.calendar_displayName, " +
                "c.calendar_color, c.calendar_access_level, c.visible, c.sync_events, c.ownerAccount, c.calendar_timezone, " +
                "c.canOrganizerRespond, c.maxReminders, c.allowedReminders, c.allowedAvailability, c.allowedAttendeeTypes, " +
                "COALESCE(e.eventColor, c.calendar_color) AS displayColor FROM Events e JOIN Calendars c ON c._id=e.calendar_id"
        )
        val columns = db.rawQuery("SELECT * FROM view_events LIMIT 0", null).use { it.columnNames.filter { n -> n != "_id" } }
        db.execSQL(
            "CREATE VIEW view_instances AS SELECT i.*, " + columns.joinToString { "e.$it" } +
                " FROM Instances i JOIN view_events e ON e._id=i.event_id"
        )
        db.execSQL(
            "CREATE VIEW view_alerts AS SELECT a.*, e.title, e.eventLocation, e.allDay, e.calendar_id, e.visible " +
                "FROM CalendarAlerts a JOIN view_events e ON e._id=a.event_id"
        )
    }

    private companion object {
        const val AUTHORITY = CalendarContract.AUTHORITY
        const val DAY = 86_400_000L

        /** URI path and table: code 2i is the path's collection, 2i+1 one row of it. */
        val PATHS = listOf(
            "calendars" to "Calendars", "events" to "Events", "reminders" to "Reminders",
            "attendees" to "Attendees", "calendar_alerts" to "CalendarAlerts",
        )
        val VIEWS = mapOf("Events" to "view_events", "CalendarAlerts" to "view_alerts")
        const val EXCEPTION = 10
        const val WHEN = 11
        const val BY_DAY = 12
        const val SEARCH = 13

        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            PATHS.forEachIndexed { i, (path, _) -> addURI(AUTHORITY, path, 2 * i); addURI(AUTHORITY, "$path/#", 2 * i + 1) }
            addURI(AUTHORITY, "exception/#", EXCEPTION)
            addURI(AUTHORITY, "instances/when/*/*", WHEN)
            addURI(AUTHORITY, "instances/whenbyday/*/*", BY_DAY)
            addURI(AUTHORITY, "instances/search/*/*/*", SEARCH)
        }
    }
}
