package app.kompakt.calendar.sync

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.model.EventMap
import app.kompakt.calendar.model.EventRow
import app.kompakt.calendar.model.Feed
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * One sync of one account. A CalDAV account keeps one provider calendar per server calendar (its
 * _SYNC_ID is the calendar's URL); the device's changes go first, then the server's come back.
 * An event's _SYNC_ID is its file name on the server, and its .ics and etag are kept in [raws].
 */
internal class Syncer(val context: Context, val account: Account, val raws: Raws) {

    /** The events the account now holds, notes for its status line, and the counts SyncResult gets. */
    data class Summary(val events: Int, val notes: List<String>, val received: Int, val removed: Int)

    private val resolver = context.contentResolver
    private val zone = ZoneId.systemDefault()
    private val notes = mutableListOf<String>()
    private var received = 0
    private var removed = 0

    fun run(): Summary {
        if (Accounts.kind(context, account) == Accounts.Kind.Link) return link()
        val manager = AccountManager.get(context)
        val login = manager.getUserData(account, "login") ?: account.name
        val dav = Dav(login, manager.getPassword(account).orEmpty())
        // The home found at sign-in; without one, discovery starts again from the server.
        val found = manager.getUserData(account, "home")?.toHttpUrlOrNull()?.let { CalDav.calendars(dav, it) }
            ?: CalDav.discover(dav, Accounts.server(context, account).toHttpUrl()).second
        var events = 0
        for ((cal, id) in calendars(found, login)) {
            send(dav, cal, id)
            events += fetch(dav, cal, id)
        }
        return Summary(events, notes, received, removed)
    }

    /**
     * A link account's one calendar, filled from its feed. The feed is fetched with the validators
     * of its last reply (a 304 changes nothing) and split by UID; its resources then replace the
     * calendar's events as a CalDAV calendar's objects do, the unchanged ones left as they are.
     */
    private fun link(): Summary {
        val url = Accounts.server(context, account)
        val cal = resolver.query(
            sync(Calendars.CONTENT_URI), arrayOf(Calendars._ID, Calendars.CAL_SYNC1, Calendars.CAL_SYNC2, Calendars.CAL_SYNC3),
            null, null, null,
        )?.use { c -> if (c.moveToFirst()) LinkSync.Cal(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3)) else null }
            ?: return Summary(0, notes, 0, 0)
        val got = Links.fetch(url, cal.etag, cal.modified)
        if (got is Links.Fetched.Got) {
            val groups = Feed.split(Feed.parse(got.text, 5000), null, zone).associateBy { it.name }
            val kept = raws.list(url).associateBy { it.name }
            for (name in kept.keys - groups.keys) {
                resolver.delete(sync(Events.CONTENT_URI), "${Events.CALENDAR_ID}=? AND ${Events._SYNC_ID}=?", arrayOf("${cal.id}", name))
                raws.delete(url, name)
                removed++
            }
            for (group in groups.values) if (kept[group.name]?.etag != group.etag) store(cal.id, url, group.name, group.etag, group.text)
            resolver.update(sync(ContentUris.withAppendedId(Calendars.CONTENT_URI, cal.id)), ContentValues().apply {
                put(Calendars.CAL_SYNC1, got.etag); put(Calendars.CAL_SYNC2, got.modified); put(Calendars.CAL_SYNC3, System.currentTimeMillis())
            }, null, null)
        }
        return Summary(raws.list(url).count { !it.skip }, notes, received, removed)
    }

    /** One provider calendar per server calendar, matched by URL; one gone from the server goes with its rows. */
    private fun calendars(found: List<CalDav.Calendar>, login: String): List<Pair<CalDav.Calendar, Long>> {
        val kept = resolver.query(sync(Calendars.CONTENT_URI), arrayOf(Calendars._ID, Calendars._SYNC_ID), null, null, null)
            ?.use { c -> buildMap { while (c.moveToNext()) put(c.getString(1), c.getLong(0)) } }.orEmpty()
        for ((url, id) in kept) if (found.none { it.url.toString() == url }) {
            resolver.delete(sync(ContentUris.withAppendedId(Calendars.CONTENT_URI, id)), null, null)
            raws.list(url).forEach { raws.delete(url, it.name) }
        }
        return found.map { cal ->
            val values = ContentValues().apply {
                put(Calendars.NAME, cal.name)
                put(Calendars.CALENDAR_DISPLAY_NAME, cal.name)
                cal.color?.let { put(Calendars.CALENDAR_COLOR, it) }
                put(Calendars.CALENDAR_ACCESS_LEVEL, if (cal.writable) Calendars.CAL_ACCESS_OWNER else Calendars.CAL_ACCESS_READ)
            }
            val id = kept[cal.url.toString()]
            if (id != null) resolver.update(sync(ContentUris.withAppendedId(Calendars.CONTENT_URI, id)), values, null, null)
            cal to (id ?: ContentUris.parseId(resolver.insert(sync(Calendars.CONTENT_URI), values.apply {
                put(Calendars.ACCOUNT_NAME, account.name)
                put(Calendars.ACCOUNT_TYPE, account.type)
                put(Calendars._SYNC_ID, cal.url.toString())
                put(Calendars.OWNER_ACCOUNT, login)
                // A server calendar without a colour shows in blue.
                if (cal.color == null) put(Calendars.CALENDAR_COLOR, 0xFF3F7FBF.toInt())
                put(Calendars.CALENDAR_TIME_ZONE, zone.id)
                put(Calendars.SYNC_EVENTS, 1)
                put(Calendars.VISIBLE, 1)
            })!!))
        }
    }

    /** A provider event row and what the sync needs beside it. */
    private class Local(val id: Long, val name: String?, val deleted: Boolean, val master: Boolean, val row: EventRow)

    /**
     * Sends the calendar's changed (DIRTY) and deleted events; a changed exception sends its
     * series. A refusal is noted and the event stays dirty; a newer copy on the server (412) then
     * comes back over it in [fetch].
     */
    private fun send(dav: Dav, cal: CalDav.Calendar, id: Long) {
        val url = cal.url.toString()
        val dirty = resolver.query(
            sync(Events.CONTENT_URI), arrayOf(Events._ID, Events.ORIGINAL_ID),
            "${Events.CALENDAR_ID}=? AND ${Events.DIRTY}=1", arrayOf("$id"), null,
        )?.use { c -> buildSet { while (c.moveToNext()) add(c.getLong(if (c.isNull(1)) 0 else 1)) } }.orEmpty()
        val kept = raws.list(url).associateBy { it.name }
        for (event in dirty) try {
            val rows = locals(event)
            val master = rows.firstOrNull { it.master } ?: continue
            if (master.deleted) {
                master.name?.let { name ->
                    dav.delete(kept[name]?.etag?.ifEmpty { null }, CalDav.file(url, name))
                    raws.delete(url, name)
                }
                resolver.delete(sync(ContentUris.withAppendedId(Events.CONTENT_URI, event)), null, null)
                continue
            }
            val uid = master.row.uid ?: UUID.randomUUID().toString().uppercase()
            val name = master.name ?: "$uid.ics"
            val exceptions = rows.filter { !it.master && !it.deleted }.map { it.row }
            val text = EventMap.write(master.row.copy(uid = uid), exceptions, kept[name]?.text, Instant.now(), zone)
            val put = dav.put(CalDav.file(url, name), text, kept[name]?.etag?.ifEmpty { null }, ifNoneMatch = master.name == null)
            raws.put(account.name, url, name, put.etag.orEmpty(), text, false)
            resolver.update(sync(ContentUris.withAppendedId(Events.CONTENT_URI, event)), ContentValues().apply {
                put(Events._SYNC_ID, name); put(Events.UID_2445, uid); put(Events.DIRTY, 0)
            }, null, null)
            resolver.update(sync(Events.CONTENT_URI), ContentValues().apply {
                put(Events.ORIGINAL_SYNC_ID, name); put(Events.DIRTY, 0)
            }, "${Events.ORIGINAL_ID}=?", arrayOf("$event"))
            // Deleted exceptions were left out of the text, so their instances follow the series again.
            resolver.delete(sync(Events.CONTENT_URI), "${Events.ORIGINAL_ID}=? AND ${Events.DELETED}=1", arrayOf("$event"))
        } catch (e: HttpException) {
            notes += "${cal.name}: ${e.message}"
        }
    }

    /** The event [event] and its exceptions as the provider holds them. */
    private fun locals(event: Long): List<Local> = resolver.query(
        sync(Events.CONTENT_URI), COLUMNS, "${Events._ID}=? OR ${Events.ORIGINAL_ID}=?", arrayOf("$event", "$event"), null,
    )?.use { c ->
        fun long(i: Int) = if (c.isNull(i)) null else c.getLong(i)
        buildList {
            while (c.moveToNext()) add(Local(
                c.getLong(0), c.getString(1), c.getInt(2) != 0, c.isNull(3), EventRow(
                    title = c.getString(4), location = c.getString(5), description = c.getString(6),
                    start = c.getLong(7), end = long(8), duration = c.getString(9), allDay = c.getInt(10) != 0,
                    zone = c.getString(11) ?: "UTC", endZone = c.getString(12),
                    rrule = c.getString(13), rdate = c.getString(14), exdate = c.getString(15),
                    status = long(16)?.toInt(), availability = c.getInt(17), access = c.getInt(18),
                    organizer = c.getString(19), uid = c.getString(20),
                    reminders = CalendarApp.phone.reminders(c.getLong(0)),
                    originalInstanceTime = long(21), originalAllDay = long(22)?.let { it != 0L },
                ),
            ))
        }
    }.orEmpty()

    /**
     * Lists the calendar's objects with their etags, fetches the new and changed ones in one
     * multiget and removes the ones gone from the server. Returns the events the calendar holds.
     */
    private fun fetch(dav: Dav, cal: CalDav.Calendar, id: Long): Int {
        val url = cal.url.toString()
        val kept = raws.list(url).associateBy { it.name }
        val listed = dav.propfind(cal.url, 1, "<d:getetag/><d:resourcetype/>")
            .filter { !it.hasType("collection") && it.status in 200..299 }
            .associate { CalDav.name(it.href) to it.text("DAV:getetag").orEmpty() }
        for (name in kept.keys - listed.keys) {
            resolver.delete(sync(Events.CONTENT_URI), "${Events.CALENDAR_ID}=? AND ${Events._SYNC_ID}=?", arrayOf("$id", name))
            raws.delete(url, name)
            removed++
        }
        // An object without an etag is fetched every time.
        val changed = listed.filter { (name, etag) -> etag.isEmpty() || kept[name]?.etag != etag }.keys.toList()
        if (changed.isNotEmpty()) for ((name, got) in CalDav.multiget(dav, cal.url, changed)) {
            store(id, url, name, got.first, got.second ?: continue)
        }
        return raws.list(url).count { !it.skip }
    }

    /**
     * Writes one fetched object into the provider, in place of the event with its name. An object
     * with no usable event (a task, say) is kept as skipped, so it is not fetched again.
     */
    private fun store(calendar: Long, url: String, name: String, etag: String?, text: String) {
        val read = EventMap.read(text, zone)
        raws.put(account.name, url, name, etag.orEmpty(), text, read == null)
        val old = resolver.query(
            sync(Events.CONTENT_URI), arrayOf(Events._ID),
            "${Events.CALENDAR_ID}=? AND ${Events._SYNC_ID}=?", arrayOf("$calendar", name), null,
        )?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }
        if (read == null) {
            if (old != null) resolver.delete(sync(ContentUris.withAppendedId(Events.CONTENT_URI, old)), null, null)
            return
        }
        val master = values(read.master, calendar).apply { put(Events._SYNC_ID, name) }
        val event = if (old == null) insert(master) else old.also {
            resolver.update(sync(ContentUris.withAppendedId(Events.CONTENT_URI, old)), master, null, null)
            resolver.delete(sync(Events.CONTENT_URI), "${Events.ORIGINAL_ID}=?", arrayOf("$old"))
        }
        reminders(event, read.master.reminders)
        for (exception in read.exceptions) {
            val row = values(exception, calendar).apply { put(Events.ORIGINAL_ID, event); put(Events.ORIGINAL_SYNC_ID, name) }
            reminders(insert(row), exception.reminders)
        }
        received++
    }

    private fun insert(values: ContentValues) = ContentUris.parseId(resolver.insert(sync(Events.CONTENT_URI), values)!!)

    private fun reminders(event: Long, minutes: List<Int>) {
        resolver.delete(sync(Reminders.CONTENT_URI), "${Reminders.EVENT_ID}=?", arrayOf("$event"))
        for (lead in minutes) resolver.insert(sync(Reminders.CONTENT_URI), ContentValues().apply {
            put(Reminders.EVENT_ID, event); put(Reminders.MINUTES, lead); put(Reminders.METHOD, Reminders.METHOD_ALERT)
        })
    }

    private fun values(row: EventRow, calendar: Long) = ContentValues().apply {
        put(Events.CALENDAR_ID, calendar)
        put(Events.TITLE, row.title); put(Events.EVENT_LOCATION, row.location); put(Events.DESCRIPTION, row.description)
        put(Events.DTSTART, row.start); put(Events.DTEND, row.end); put(Events.DURATION, row.duration)
        put(Events.ALL_DAY, if (row.allDay) 1 else 0); put(Events.EVENT_TIMEZONE, row.zone); put(Events.EVENT_END_TIMEZONE, row.endZone)
        put(Events.RRULE, row.rrule); put(Events.RDATE, row.rdate); put(Events.EXDATE, row.exdate)
        put(Events.STATUS, row.status); put(Events.AVAILABILITY, row.availability); put(Events.ACCESS_LEVEL, row.access)
        put(Events.ORGANIZER, row.organizer); put(Events.UID_2445, row.uid)
        put(Events.ORIGINAL_INSTANCE_TIME, row.originalInstanceTime)
        put(Events.ORIGINAL_ALL_DAY, row.originalAllDay?.let { if (it) 1 else 0 })
        put(Events.HAS_ALARM, if (row.reminders.isEmpty()) 0 else 1)
        put(Events.DIRTY, 0)
    }

    private fun sync(uri: Uri): Uri = Accounts.asAdapter(uri, account)

    private companion object {
        val COLUMNS = arrayOf(
            Events._ID, Events._SYNC_ID, Events.DELETED, Events.ORIGINAL_ID, Events.TITLE, Events.EVENT_LOCATION,
            Events.DESCRIPTION, Events.DTSTART, Events.DTEND, Events.DURATION, Events.ALL_DAY, Events.EVENT_TIMEZONE,
            Events.EVENT_END_TIMEZONE, Events.RRULE, Events.RDATE, Events.EXDATE, Events.STATUS, Events.AVAILABILITY,
            Events.ACCESS_LEVEL, Events.ORGANIZER, Events.UID_2445, Events.ORIGINAL_INSTANCE_TIME, Events.ORIGINAL_ALL_DAY,
        )
    }
}
