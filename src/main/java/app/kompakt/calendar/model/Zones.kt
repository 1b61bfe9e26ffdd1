/*
 * Converts between iCalendar-style time text and java.time values: it formats and parses UTC
 * offsets, maps weekdays to two-letter codes, and resolves a TZID token to a ZoneId. zone() tries
 * these steps in order, and the first that yields a zone wins: the token as an id, each trailing
 * slash-separated suffix, the WINDOWS table, then a VTIMEZONE block whose first STANDARD and
 * DAYLIGHT offsets are matched against the fallback and then against the available zones. When no
 * step finds a zone, zone() returns the caller's fallback.
 */
@file:JvmName("Zones")

package app.kompakt.calendar.model

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** True if [zone] has [standard] as standard offset now and its offsets over the next year match [daylight]. */
private fun matchesOffsets(instant: Instant, standard: ZoneOffset, daylight: ZoneOffset?, zone: ZoneId): Boolean {
    val rules = zone.rules
    if (rules.getStandardOffset(instant) != standard) return false
    // Samples twelve instants 30 days apart, covering days 0 to 330, so a zone that changes offset
    // with the seasons shows both offsets within the set.
    val offsets = (0..11).map { rules.getOffset(instant.plusSeconds(it * 30L * 86_400)) }.toSet()
    // With a daylight offset, it only checks that this offset appears somewhere in the samples.
    // Without one, the zone must keep a single offset all year.
    return if (daylight != null) offsets.contains(daylight) else offsets.size == 1
}

/**
 * Date-time with a literal T and no offset or 'Z' suffix, so it fits only local times.
 */
val LOCAL: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")

val DAY: Map<DayOfWeek, String> = mapOf(
    DayOfWeek.MONDAY to "MO", DayOfWeek.TUESDAY to "TU", DayOfWeek.WEDNESDAY to "WE", DayOfWeek.THURSDAY to "TH",
    DayOfWeek.FRIDAY to "FR", DayOfWeek.SATURDAY to "SA", DayOfWeek.SUNDAY to "SU",
)

fun ZoneOffset.format(): String {
    val t = totalSeconds
    val sign = if (t < 0) "-" else "+"
    val s = kotlin.math.abs(t)
    // Example: -05:30 has totalSeconds -19800, giving sign "-" and 05 and 30, so the result is
    // "-0530". Seconds are appended only when nonzero, and UTC gives "+0000".
    return sign + "%02d%02d".format(s / 3600, s % 3600 / 60) + if (s % 60 != 0) "%02d".format(s % 60) else ""
}

fun String.offset(): ZoneOffset? = runCatching {
    val s = trim(); val sign = if (s.startsWith("-")) -1 else 1
    val rest = s.dropWhile { it == '+' || it == '-' }
    // Example: "+0530" leaves rest "0530", giving h=5 and m=30, which is 19800 seconds. Short,
    // non-numeric or out-of-range input throws, and runCatching turns that into null.
    val h = rest.substring(0, 2).toInt(); val m = rest.substring(2, 4).toInt()
    val sec = if (rest.length >= 6) rest.substring(4, 6).toInt() else 0
    ZoneOffset.ofTotalSeconds(sign * (h * 3600 + m * 60 + sec))
}.getOrNull()

fun String.olson(): ZoneId? {
    if (isEmpty()) return null
    return runCatching {
        when {
            // These UTC aliases match case-insensitively. Other tokens reach ZoneId.of only if
            // they contain '/' or start with UTC/GMT. Bare names like "Berlin" give null, and so
            // do ids that ZoneId.of rejects.
            equals("Z", true) || equals("UTC", true) || equals("GMT", true) || equals("Etc/UTC", true) -> ZoneOffset.UTC
            "/" in this || startsWith("UTC") || startsWith("GMT") -> ZoneId.of(this)
            else -> null
        }
    }.getOrNull()
}

/** Lowercased Windows time zone names to IANA zone ids. */
val WINDOWS: Map<String, String> = mapOf(
    "dateline standard time" to "Etc/GMT+12", "hawaiian standard time" to "Pacific/Honolulu",
    "alaskan standard time" to "America/Anchorage", "pacific standard time" to "America/Los_Angeles",
    "us mountain standard time" to "America/Phoenix", "mountain standard time" to "America/Denver",
    "central standard time" to "America/Chicago", "central america standard time" to "America/Guatemala",
    "central standard time (mexico)" to "America/Mexico_City", "canada central standard time" to "America/Regina",
    "eastern standard time" to "America/New_York", "us eastern standard time" to "America/Indianapolis",
    "atlantic standard time" to "America/Halifax", "newfoundland standard time" to "America/St_Johns",
    "e. south america standard time" to "America/Sao_Paulo", "argentina standard time" to "America/Buenos_Aires",
    "greenwich standard time" to "Atlantic/Reykjavik", "gmt standard time" to "Europe/London",
    "utc" to "UTC", "w. europe standard time" to "Europe/Berlin",
    "central europe standard time" to "Europe/Budapest", "central european standard time" to "Europe/Warsaw",
    "romance standard time" to "Europe/Paris", "e. europe standard time" to "Europe/Chisinau",
    "gtb standard time" to "Europe/Bucharest", "fle standard time" to "Europe/Kiev",
    "south africa standard time" to "Africa/Johannesburg", "israel standard time" to "Asia/Jerusalem",
    "russian standard time" to "Europe/Moscow", "arab standard time" to "Asia/Riyadh",
    "arabian standard time" to "Asia/Dubai", "india standard time" to "Asia/Calcutta",
    "se asia standard time" to "Asia/Bangkok", "china standard time" to "Asia/Shanghai",
    "singapore standard time" to "Asia/Singapore", "tokyo standard time" to "Asia/Tokyo",
    "korea standard time" to "Asia/Seoul", "aus eastern standard time" to "Australia/Sydney",
    "e. australia standard time" to "Australia/Brisbane", "cen. australia standard time" to "Australia/Adelaide",
    "w. australia standard time" to "Australia/Perth", "new zealand standard time" to "Pacific/Auckland",
)

/** Resolve a TZID token to a ZoneId; Windows names and custom TZIDs via an embedded VTIMEZONE. */
fun String?.zone(enclosing: Component?, fallback: ZoneId): ZoneId {
    if (isNullOrBlank()) return fallback
    val key = trim().trim('"')
    key.olson()?.let { return it }
    for (i in key.split('/').indices) {
        // Example: "/custom/Europe/Berlin" fails whole and as "custom/Europe/Berlin", then
        // resolves as "Europe/Berlin".
        key.split('/').drop(i).joinToString("/").olson()?.let { return it }
    }
    WINDOWS[key.lowercase()]?.let { return ZoneId.of(it) }
    // The block's TZID is quote-stripped the same way as the key, so quoted and unquoted forms
    // compare equal.
    val block = enclosing?.children("VTIMEZONE")?.firstOrNull { it.text("TZID")?.trim('"') == key } ?: return fallback
    block.text("X-LIC-LOCATION")?.olson()?.let { return it }
    val std = block.children("STANDARD").mapNotNull { it.text("TZOFFSETTO")?.offset() }.firstOrNull() ?: return fallback
    val dst = block.children("DAYLIGHT").mapNotNull { it.text("TZOFFSETTO")?.offset() }.firstOrNull()
    val now = Instant.now()
    // The fallback is kept whenever its offsets fit, so the zone does not switch to a different
    // zone with equivalent offsets.
    if (matchesOffsets(now, std, dst, fallback)) return fallback
    // Sorting the ids makes the pick deterministic: the first id containing '/' whose offsets fit.
    // This loop checks every available zone.
    return ZoneId.getAvailableZoneIds().sorted().map { ZoneId.of(it) }.firstOrNull { z ->
        z.id.contains('/') && matchesOffsets(now, std, dst, z)
    } ?: fallback
}
