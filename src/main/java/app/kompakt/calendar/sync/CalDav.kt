package app.kompakt.calendar.sync

import app.kompakt.calendar.R
import app.kompakt.calendar.Strings.English
import app.kompakt.calendar.resources
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.io.IOException
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

// CalDAV discovery of calendars and fetching of calendar objects, via PROPFIND and REPORT.
internal object CalDav {

    data class Calendar(val url: HttpUrl, val name: String, val color: Int?, val writable: Boolean, val order: Int)

    // Finds the calendar home for the login URL and the event calendars inside it.
    // Failures other than authentication during lookup count as "nothing found".
    fun discover(dav: Dav, origin: HttpUrl): Pair<HttpUrl, List<Calendar>> {
        // Try the given URL first, then the well-known CalDAV location.
        val principal = principal(dav, origin) ?: principal(dav, origin.resolve("/.well-known/caldav")!!)
        /**
         * No calendar-home-set found, or a non-authentication failure: the principal itself is
         * searched as the home.
         */
        val homeSet = principal?.let { p ->
            runCatching {
                dav.propfind(p, 0, "<c:calendar-home-set/>")
                    .firstNotNullOfOrNull { it.hrefs("urn:ietf:params:xml:ns:caldavcalendar-home-set", p).firstOrNull() }
            }.getOrElse { if (it is AuthException) throw it else null }
        } ?: principal
        /**
         * Authentication failures still propagate; any other failure gives an empty list.
         */
        val found = homeSet?.let { home ->
            runCatching { calendars(dav, home) }.getOrElse { if (it is AuthException) throw it else emptyList() }
        }.orEmpty()
        /**
         * A non-empty result means homeSet was set, so this returns the collection whose children
         * were listed.
         */
        if (found.isNotEmpty()) return (homeSet ?: principal!!) to found

        // Nothing discoverable: for Google, treat the sibling events collection as the calendar.
        if (origin.host == "www.google.com") {
            // Resolves against the origin's directory, so "events/" sits beside the origin's last
            // path segment.
            val collection = origin.resolve("../events/")!!
            // Only the first response counts; failures here are not caught and propagate.
            dav.propfind(collection, 0, "<d:resourcetype/><d:displayname/>").firstOrNull()?.let {
                return collection to listOf(Calendar(collection, it.text("DAV:displayname").orEmpty()
                    .ifBlank { unnamed() }, null, true, 0))
            }
            throw failure(R.string.error_no_calendar, origin.host)
        }
        throw failure(R.string.error_no_calendars, origin.host)
    }

    /**
     * Auth failures propagate; other errors give null so the caller can try the next URL.
     */
    fun principal(dav: Dav, url: HttpUrl): HttpUrl? = runCatching {
        dav.propfind(url, 0, "<d:current-user-principal/>")
            .firstNotNullOfOrNull { it.hrefs("DAV:current-user-principal", url).firstOrNull() }
    }.getOrElse { if (it is AuthException) throw it else null }

    /**
     * Depth 1 also returns the home itself; the type and 2xx filters keep only calendar
     * collections.
     */
    fun calendars(dav: Dav, home: HttpUrl): List<Calendar> = dav
        .propfind(
            home, 1,
            "<d:resourcetype/><d:displayname/><x:calendar-color/><x:calendar-order/>" +
                "<c:supported-calendar-component-set/><d:current-user-privilege-set/>",
        )
        .filter { it.hasType("calendar") && it.status in 200..299 }
        .filter { response ->
            // Keep only collections that can hold events; a missing component set allows any.
            val components = response.props["urn:ietf:params:xml:ns:caldavsupported-calendar-component-set"]?.children()
                ?.filter { it.localName == "comp" }?.map { it.getAttribute("name").uppercase() }
            // A set listing only VTODO, for example, drops the collection.
            components.isNullOrEmpty() || "VEVENT" in components
        }
        .map { response ->
            val privileges = response.props["DAV:current-user-privilege-set"]?.children()
                ?.map { it.localName }.orEmpty()
            // No reported privileges counts as writable.
            val writable = privileges.isEmpty() || privileges.any { it in setOf("write", "write-content", "all", "bind") }
            // With no display name, a href ending "/work/" gives the name "work".
            Calendar(
                url = response.href,
                name = response.text("DAV:displayname").orEmpty()
                    .ifBlank { response.href.pathSegments.lastOrNull { segment -> segment.isNotEmpty() } ?: unnamed() },
                color = response.text("http://apple.com/ns/ical/calendar-color")?.let(::color),
                writable = writable,
                order = response.text("http://apple.com/ns/ical/calendar-order")?.toIntOrNull() ?: 0,
            )
        }
        .sortedBy { it.order }

    // "#RRGGBB" or "#RRGGBBAA" → opaque ARGB; anything else gives null.
    fun color(value: String): Int? = runCatching {
        val hex = value.trim().removePrefix("#")
        when (hex.length) {
            // "#3366CC" gives 0xFF3366CC; toInt wraps it to a negative Int, the usual ARGB form.
            // Invalid hex throws and becomes null.
            6 -> (hex.toLong(16) or 0xFF000000L).toInt()
            8 -> (hex.substring(0, 6).toLong(16) or 0xFF000000L).toInt() // drop the alpha byte
            else -> null
        }
    }.getOrNull()

    /**
     * With no resources available, the bundled English text is used.
     */
    private fun unnamed() = resources?.getString(R.string.calendar_unnamed)
        ?: English.format(English.names[R.string.calendar_unnamed]?.let { English.strings[it] }.orEmpty())

    private fun failure(id: Int, host: String) = IOException(
        resources?.getString(id, host)
            ?: English.format(English.names[id]?.let { English.strings[it] }.orEmpty(), host))

    // Fetches etag and calendar data of the named objects in one REPORT, keyed by file name.
    fun multiget(dav: Dav, collection: HttpUrl, names: List<String>): Map<String, Pair<String?, String?>> {
        // An empty names list sends a multiget with no hrefs.
        val body = "<c:calendar-multiget xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">" +
            "<d:prop><d:getetag/><c:calendar-data/></d:prop>" +
            names.joinToString("") { "<d:href>${collection.resolve(it)!!.encodedPath}</d:href>" } +
            "</c:calendar-multiget>"
        return dav.multistatus(collection, "REPORT", 1, body)
            .mapNotNull { response ->
                val data = response.text("urn:ietf:params:xml:ns:caldavcalendar-data") ?: return@mapNotNull null
                // The key is the last encoded path segment, matching the requested names.
                // Responses without calendar data are skipped, and a repeated name keeps the last
                // one.
                name(response.href) to (response.text("DAV:getetag") to data)
            }.toMap()
    }

    /**
     * Without a trailing slash on calendar, name replaces its last segment.
     */
    fun file(calendar: String, name: String): HttpUrl = calendar.toHttpUrl().resolve(name)!!
    /**
     * Empty when the path has no non-empty segment.
     */
    fun name(url: HttpUrl) = url.encodedPathSegments.lastOrNull { it.isNotEmpty() }.orEmpty()

    // Basic-format UTC timestamps, e.g. "20260123T230000Z".
    val UTC: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)

}
