package app.kompakt.calendar.sync

import app.kompakt.calendar.R
import app.kompakt.calendar.Strings.English
import app.kompakt.calendar.resources
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.EMPTY_REQUEST
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory
import java.io.EOFException
import java.io.InputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

class Dav(val user: String, val password: String) {
    /**
     * One client for every Dav. Redirects are off in it, so send can check each hop before
     * credentials go along.
     */
    val http: OkHttpClient = shared
    // Origin the credentials belong to: the URL of the first request sent.
    @Volatile
    var home: HttpUrl? = null

    // One <response> from a multi-status reply; props are keyed by
    // namespace URI followed by the local name (e.g. "DAV:resourcetype").
    data class Response(
        val href: HttpUrl,
        val status: Int,
        val props: LinkedHashMap<String, Element>,
    ) {
        /**
         * Takes the full key, e.g. "DAV:displayname". Returns null when the property is missing.
         */
        fun text(local: String): String? = props[local]?.textContent?.trim()

        /** HRefs inside a href-list property. */
        fun hrefs(local: String, base: HttpUrl): List<HttpUrl> =
            props[local]?.children()
                ?.filter { it.localName == "href" }
                ?.mapNotNull { base.resolve(it.textContent.trim()) }
                ?: emptyList()

        /**
         * False when there is no resourcetype property at all.
         */
        fun hasType(local: String): Boolean =
            props["DAV:resourcetype"]?.children()?.any { it.localName == local } == true
    }

    /** Sends [body] as XML with the given [method] and Depth and parses the multi-status reply. */
    fun multistatus(url: HttpUrl, method: String, depth: Int, body: String): ArrayList<Response> {
        val req = Request.Builder().url(url)
            .method(method, body.toRequestBody(XML))
            .header("Depth", depth.toString())
        return send(req).use { resp ->
            check(resp, url)
            parse(resp.request.url, resp.body!!.source().inputStream())
        }
    }

    // PROPFIND with the common namespace prefixes declared; props is the
    // content of <d:prop>.
    fun propfind(url: HttpUrl, depth: Int, props: String) = multistatus(
        url, "PROPFIND", depth,
        """<d:propfind xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav" xmlns:cs="http://calendarserver.org/ns/" xmlns:x="http://apple.com/ns/ical/"><d:prop>$props</d:prop></d:propfind>""",
    )

    // Credentials only go to the origin of the first request or, over HTTPS,
    // to a host under the same registrable domain; IP addresses and hosts
    // without a registrable domain get none.
    fun mayLogIn(url: HttpUrl): Boolean {
        // Only reached with home unset when called outside send, because send sets home first.
        val h = home ?: return true
        if (url.host == h.host && url.scheme == h.scheme && url.port == h.port) return true
        if (!url.isHttps) return false
        val a = h.topPrivateDomain() ?: return false
        return url.topPrivateDomain() == a
    }

    // Shared send path: attach basic auth and a common User-Agent, then
    // follow up to 5 redirects manually, keeping the credentials only where
    // mayLogIn allows them.
    fun send(request: Request.Builder): okhttp3.Response {
        // Built without credentials, so the target is checked before any Authorization header
        // exists.
        val verified = request.build()
        if (home == null) home = verified.url
        if (!mayLogIn(verified.url))
            throw IOException(str(R.string.error_other_site, verified.url.host))
        request.header("Authorization", Credentials.basic(user, password, Charsets.UTF_8))
        request.header("User-Agent", "CompactCalendar for Calralin Kompakt (Example Studio)")
        var req = request.build()
        // The first attempt plus up to 5 redirects. A 6th redirect reply ends in the error below.
        repeat(6) {
            val resp = http.newCall(req).execute()
            // Any other status, 304 included, goes back to the caller unchanged.
            if (resp.code !in setOf(301, 302, 303, 307, 308)) return resp
            // A relative Location resolves against the current URL. An unparsable one becomes
            // null.
            val target = resp.header("Location")?.let(req.url::resolve)
            // Closed before the next call so the connection is released.
            resp.close()
            if (target != null) {
                if (!mayLogIn(target))
                    throw IOException(str(R.string.error_other_site_later, target.host))
                // newBuilder keeps the method, body and headers, Authorization included, for the
                // new target.
                req = req.newBuilder().url(target).build()
            } else throw HttpException(str(R.string.error_redirect_nowhere), resp.code)
        }
        throw IOException(str(R.string.error_redirects))
    }

    /**
     * etag is null when the server sends no ETag header.
     */
    data class Put(val etag: String?)

    /**
     * ifMatch makes the write fail with 412 if the stored copy changed. ifNoneMatch makes it fail
     * if a resource already exists. check turns either case into an HttpException.
     */
    fun put(url: HttpUrl, body: String, ifMatch: String? = null, ifNoneMatch: Boolean = false): Put {
        val req = Request.Builder().url(url).method("PUT", body.toRequestBody(CALENDAR))
        if (ifMatch != null) req.header("If-Match", ifMatch)
        if (ifNoneMatch) req.header("If-None-Match", "*")
        send(req).use { resp ->
            check(resp, url)
            return Put(resp.header("ETag"))
        }
    }

    /**
     * A resource that is already gone counts as deleted.
     */
    fun delete(ifMatch: String?, url: HttpUrl) {
        val req = Request.Builder().url(url).method("DELETE", EMPTY_REQUEST)
        if (ifMatch != null) req.header("If-Match", ifMatch)
        send(req).use { resp ->
            if (resp.code == 404 || resp.code == 410) return // gone is gone
            check(resp, url)
        }
    }

    /**
     * Returns the body text and the ETag, which is null if absent.
     */
    @Throws(EOFException::class)
    fun get(url: HttpUrl): Pair<String, String?> = send(
        Request.Builder().url(url).method("GET", null).header("Accept", "text/calendar")
    ).use { resp ->
        check(resp, url)
        resp.body!!.string() to resp.header("ETag")
    }

    companion object {
        val XML = "application/xml; charset=utf-8".toMediaType()
        val CALENDAR = "text/calendar; charset=utf-8".toMediaType()
        val shared by lazy {
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build()
        }
        // Status code out of a DAV status line such as "HTTP/1.1 200 OK".
        val STATUS = Regex("""HTTP/\S+\s+(\d{3})""")

        /**
         * A 401 gets its own exception so the caller can tell a login failure from other errors.
         */
        fun check(resp: okhttp3.Response, url: HttpUrl) {
            if (resp.code == 401) throw AuthException("${resp.code} ${resp.message}")
            if (resp.code !in 200..299)
                throw HttpException("${resp.message} for ${url.encodedPath}", resp.code)
        }

        // Localized message; without Resources the English texts read from
        // the resource files are used instead.
        private fun str(id: Int, vararg args: Any): String {
            // Without Resources, an id missing from English.names formats an empty string.
            val res = resources
            return if (res == null) English.format(English.strings[English.names[id]] ?: "", *args)
            else if (args.isEmpty()) res.getString(id)
            else res.getString(id, *args)
        }
    }
}

/**
 * Produces one Dav.Response per DAV: response element, with its href resolved against base. The
 * status comes from the response-level status text, or 200 if it is absent or Dav.STATUS finds no
 * match. Properties from every propstat with a 2xx status are merged into a map keyed by namespace
 * URI plus local name.
 */
fun parse(base: HttpUrl, body: InputStream): ArrayList<Dav.Response> {
    val factory = DocumentBuilderFactory.newInstance()
    // Namespace awareness is needed for getElementsByTagNameNS and for the namespaceURI used in
    // property keys.
    factory.isNamespaceAware = true
    // If the parser rejects this feature, the exception is wrapped and the result discarded, so
    // parsing still goes ahead with only entity expansion turned off.
    runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
    factory.isExpandEntityReferences = false
    val document = factory.newDocumentBuilder().parse(body)
    val responses = ArrayList<Dav.Response>()
    val nodes = document.getElementsByTagNameNS("DAV:", "response")
    for (i in 0 until nodes.length) {
        val element = nodes.item(i) as Element
        // Responses without an href, or whose href can't be resolved against base, are skipped
        // rather than failing the whole parse.
        val href = element.children().firstOrNull { it.localName == "href" } ?: continue
        val hrefText = href.textContent ?: continue
        val url = base.resolve(hrefText.trim()) ?: continue
        val statusText = element.children().firstOrNull { it.localName == "status" }?.textContent
        val statusMatch = statusText?.let { Dav.STATUS.find(it, 0) }
        var status = statusMatch?.groupValues?.get(1)?.toInt() ?: 200
        val props = LinkedHashMap<String, Element>()
        for (propstat in element.children().filter { it.localName == "propstat" }) {
            val propstatText = propstat.children().firstOrNull { it.localName == "status" }?.textContent
            val propstatMatch = propstatText?.let { Dav.STATUS.find(it, 0) }
            val propstatStatus = propstatMatch?.groupValues?.get(1)?.toInt() ?: 200
            // Propstats with a non-2xx status contribute nothing. Any successful propstat forces
            // the response status to 200, even when the response-level status said otherwise.
            if (propstatStatus in 200..299) {
                for (prop in propstat.children().filter { it.localName == "prop" }) {
                    for (child in prop.children()) {
                        // The key joins namespace and local name, e.g. DAV: plus getetag gives
                        // DAV:getetag. A later propstat holding the same property replaces the
                        // earlier element.
                        props[child.namespaceURI + child.localName] = child
                    }
                }
                status = 200
            }
        }
        responses.add(Dav.Response(url, status, props))
    }
    return responses
}

/**
 * Direct children only, except that a DAV:privilege wrapper gives the privilege inside it, so a
 * current-user-privilege-set lists "write", "read" and so on. Text, comment and other non-Element
 * nodes fail the as? cast and are left out.
 */
fun Element.children(): ArrayList<Element> {
    val result = ArrayList<Element>()
    val childNodes = childNodes
    for (i in 0 until childNodes.length) {
        val child = childNodes.item(i) as? Element
        if (child != null) {
            if (child.namespaceURI == "DAV:" && child.localName == "privilege") result.addAll(child.children())
            else result.add(child)
        }
    }
    return result
}
