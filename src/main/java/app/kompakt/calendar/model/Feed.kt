package app.kompakt.calendar.model

import android.provider.CalendarContract
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.security.MessageDigest
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Splits an iCalendar file into per-UID resources, each a complete VCALENDAR
 * of its own that can be written as its own `.ics`.
 */
object Feed {

    /** Calendar properties copied into every emitted resource. */
    val HEAD = setOf("VERSION", "PRODID", "CALSCALE")

    /** A UID that can be used as a file name as it is. */
    val SAFE = Regex("[A-Za-z0-9._-]{1,100}")

    /** Characters replaced when a UID is turned into a file name. */
    val UNSAFE = Regex("[^A-Za-z0-9._-]")

    /** Every event from one source file sharing a UID — see [split]. */
    data class Group(
        /** File name for this resource. */
        val name: String,
        /** The UID the name was derived from, null when the events have none. */
        val uid: String?,
        /** The exported resource, ready to write verbatim. */
        val text: String,
        /** Content fingerprint — DTSTAMP excluded. */
        val etag: String,
        /**
         * Whether the resource still matters at the time passed to [split];
         * always true when no time is given.
         */
        val current: Boolean,
    )

    /**
     * One file, split by UID into its resources, read back as [Resource]s.
     * Only the first 500 groups are read; [FileEvents.capped] says when there
     * were more. Cancelled events are dropped and the rest sorted by start.
     */
    fun file(input: String, fallback: ZoneId = ZoneId.systemDefault()): FileEvents {
        // No event cap applies here, and with no time given every group counts as current.
        val groups = split(parse(input, Int.MAX_VALUE), now = null, fallback = fallback)
        // The 500 limit counts groups, not events. A group that fails to read is silently skipped,
        // so fewer than 500 resources can come back even when capped.
        val resources = groups.take(500).mapNotNull {
            runCatching { EventMap.read(it.text, fallback) }.getOrNull()
        }.filterNot { it.master.status == CalendarContract.Events.STATUS_CANCELED }
            .sortedBy { it.master.start }
        // This also throws when every readable event is cancelled.
        if (resources.isEmpty()) throw FeedException(FeedException.Why.NoEvents)
        return FileEvents(resources, capped = groups.size > 500)
    }

    /** Hex SHA-256 of [content], truncated to 32 characters. */
    fun hash(content: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(content.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(32)

    /**
     * Whether [text] is an iCalendar document — its first non-blank line,
     * after an optional BOM, is BEGIN:VCALENDAR.
     */
    fun isCalendar(text: String): Boolean {
        val first = text.removePrefix("\uFEFF")
            .lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            ?: return false
        return first.equals("BEGIN:VCALENDAR", ignoreCase = true)
    }

    fun parse(input: String, cap: Int): Component {
        if (!isCalendar(input)) throw FeedException(FeedException.Why.NotCalendar)
        val cal = app.kompakt.calendar.model.parse(input) ?: throw FeedException(FeedException.Why.NotCalendar)
        if (cal.name != "VCALENDAR") throw FeedException(FeedException.Why.NotCalendar)
        val events = cal.children("VEVENT")
        if (events.size > cap) throw FeedException(FeedException.Why.TooBig)
        return cal
    }

    /**
     * Read a capped body. Checks the size while streaming, so an oversized
     * input never reaches memory whole.
     */
    fun readCapped(input: InputStream, max: Int, charset: Charset): String {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            // The check runs before each write, so a body of exactly max bytes is accepted. The
            // limit is in bytes, not decoded characters.
            if (out.size() + n > max) throw FeedException(FeedException.Why.TooBig)
            out.write(buffer, 0, n)
        }
        // Decoding waits for the whole body, so a multi-byte character split across reads stays
        // intact.
        return out.toByteArray().toString(charset)
    }

    /**
     * Split a calendar into its resources — one per UID. Events without a UID
     * are grouped by the hash of their content.
     *
     * Each resource carries the [HEAD] properties (VERSION added when missing)
     * and the VTIMEZONEs its events reference. Its name is the UID when that
     * is a safe file name, otherwise the sanitised UID plus a hash of it, or
     * the content hash when there is no UID. Groups whose name repeats an
     * earlier one are dropped.
     *
     * With [now] given, a group is current unless all of its readable rows
     * have ended before it; a repeating row counts up to its UNTIL, or
     * forever without one.
     */
    fun split(cal: Component, now: Long?, fallback: ZoneId): List<Group> {
        val zones = cal.children("VTIMEZONE")
        // Quotes are stripped here and on the event side so that quoted and bare TZIDs match. If
        // two zones share a TZID, the later one wins.
        val zoneById = zones.associateBy { it.text("TZID")?.trim()?.trim('"') }
        val head = cal.props.filter { it.name in HEAD }
        val groups = LinkedHashMap<String, MutableList<Component>>()
        for (event in cal.children("VEVENT")) {
            val uid = event.text("UID")?.trim()?.takeIf { it.isNotEmpty() }
            // The prefixes keep a UID from ever colliding with a content-hash key.
            val key = uid?.let { "u:$it" }
                ?: ("t:" + hash(steady(StringBuilder().also { write(event, it) }.toString())))
            groups.getOrPut(key) { mutableListOf() }.add(event)
        }
        return groups.values.map { events ->
            val out = Component("VCALENDAR")
            out.props.addAll(head)
            if (out.prop("VERSION") == null) {
                // When missing, VERSION goes at index 0 so it comes first in the output.
                out.props.add(0, Prop("VERSION", "2.0", emptyList()))
            }
            // The zones the events reference, each once.
            val needed = events.flatMap { event ->
                event.props.mapNotNull { it.param("TZID")?.trim()?.trim('"') }
            }.toCollection(LinkedHashSet())
            // A TZID with no matching VTIMEZONE in the source is left out rather than failing.
            out.children.addAll(needed.mapNotNull { zoneById[it] })
            // Master before its exceptions; stable, so the rest keep their source order.
            val sorted = events.sortedBy { it.prop("RECURRENCE-ID") != null }
            out.children.addAll(sorted)
            val text = StringBuilder().also { write(out, it) }.toString()
            val etag = hash(steady(text))
            // Every event in a UID group shares this UID, so the first one is representative.
            val uid = events.first().text("UID")?.trim()?.takeIf { it.isNotEmpty() }
            // For example, UID "a b@c" gives "a_b_c-" plus 12 hex characters of its hash. The hash
            // keeps apart UIDs that sanitise or truncate to the same text.
            val name = when {
                uid == null -> "event-${etag.take(16)}.ics"
                SAFE.matches(uid) -> "$uid.ics"
                else -> "${uid.replace(UNSAFE, "_").take(60)}-${hash(uid).take(12)}.ics"
            }
            val current = if (now == null) {
                true
            } else {
                val rows = sorted.mapNotNull {
                    runCatching { EventMap.row(it, cal, fallback) }.getOrNull()
                }
                // A group with no readable rows is kept as current.
                rows.isEmpty() || rows.any {
                    if (it.repeats) {
                        // End of the series from its UNTIL; an all-day UNTIL covers that whole day.
                        val until = it.rrule
                            ?.split(';')
                            ?.firstOrNull { part -> part.startsWith("UNTIL=", ignoreCase = true) }
                            ?.substringAfter('=')
                            ?.let { value -> EventMap.at(value, null, null, null, ZoneOffset.UTC, null) }
                            ?.let { u -> if (u.allDay) u.instant + 86_400_000L else u.instant }
                        (until ?: Long.MAX_VALUE) >= now
                    } else {
                        // An event ending exactly at now still counts as current.
                        it.endMillis >= now
                    }
                }
            }
            Group(name = name, uid = uid, text = text, etag = etag, current = current)
        }.distinctBy { it.name }
    }

    /**
     * The exported resource's content minus its DTSTAMP lines, so that a
     * rewrite of an unchanged event keeps the same hash.
     */
    fun steady(text: String): String =
        text.split("\r\n").filterNot { it.startsWith("DTSTAMP", ignoreCase = true) }.joinToString("\r\n")
}
