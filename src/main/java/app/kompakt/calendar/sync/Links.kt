/*
 * Fetches calendar feeds over HTTP and turns the results into calendar rows, sync requests and
 * messages for the user. fetch parses the address and calls get. If that throws
 * UnknownServiceException, which OkHttp raises when cleartext traffic is not permitted, an http
 * address is retried once as https. get sends a conditional GET with any stored ETag and
 * Last-Modified values. It returns Fetched.Same on 304, or Fetched.Got with the capped body and
 * the new validators, and it turns every other outcome into a FeedException that words maps to
 * text. normalize turns typed input into a web address, and calendar inserts the link account's
 * calendar row.
 */
package app.kompakt.calendar.sync

import android.accounts.Account
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import androidx.compose.runtime.MutableState
import app.kompakt.calendar.R
import app.kompakt.calendar.Strings
import app.kompakt.calendar.model.Feed
import app.kompakt.calendar.model.FeedException
import app.kompakt.calendar.resources
import java.net.UnknownHostException
import java.time.ZoneId
import java.net.UnknownServiceException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object Links {
  /**
   * One client is built on first use and shared; fetch defaults to it, and callers can pass
   * another client in its place.
   */
  val http: OkHttpClient by lazy {
    OkHttpClient
      .Builder()
      .build()
  }

  fun fetch(
    raw: String,
    etag: String? = null,
    modified: String? = null,
    client: OkHttpClient = http,
  ): Fetched {
    val address = raw.toHttpUrlOrNull()
    // Input that does not parse fails before any network call, with code 0.
    if (address == null) throw FeedException(FeedException.Why.NotAddress, 0)
    return try {
      get(address.toString(), etag, modified, client)
    } catch (e: UnknownServiceException) {
      if (address.isHttps) throw e
      get(address.newBuilder().scheme("https").build().toString(), etag, modified, client)
    }
  }

  fun get(
    url: String,
    etag: String?,
    modified: String?,
    client: OkHttpClient,
  ): Fetched {
    val address =
      when {
        url.startsWith("ws:", ignoreCase = true) -> "http:" + url.substring(3)
        url.startsWith("wss:", ignoreCase = true) -> "https:" + url.substring(4)
        else -> url
      }.toHttpUrl()
    val request =
      Request
        .Builder()
        .url(address)
        .get()
        .header("User-Agent", "CompactCalendar for Calralin Kompakt (Slow Pixels)")
        .header("Accept", "text/calendar, text/plain;q=0.9, */*;q=0.8")
    // Blank stored validators are skipped, so an empty ETag or date sends no conditional header.
    etag?.takeIf { it.isNotBlank() }?.let { request.header("If-None-Match", it) }
    modified?.takeIf { it.isNotBlank() }?.let { request.header("If-Modified-Since", it) }
    // use closes the response on every return and throw inside this block.
    client.newCall(request.build()).execute().use { reply ->
      val code = reply.code
      // 304 means the stored copy is still current, so no body is read.
      if (code == 304) return Fetched.Same
      // 404 and 410 are checked before the range test so they get their own reason.
      if (code == 404 || code == 410) throw FeedException(FeedException.Why.NotFound, code)
      if (code == 401 || code == 403) throw FeedException(FeedException.Why.Private, code)
      // Any other status outside 2xx, such as 500, becomes Refused and keeps the code for the
      // message.
      if (code !in 200..299) throw FeedException(FeedException.Why.Refused, code)
      val body = reply.body ?: throw FeedException(FeedException.Why.NotCalendar, 0)
      // Feeds larger than 5 MiB are rejected.
      if (body.contentLength() > 5_242_880L)
        // A declared length over the limit is rejected before reading; an unknown length is -1 and
        // passes, and readCapped is then given the same 5 MiB limit.
        throw FeedException(FeedException.Why.TooBig, 0)
      val text =
        Feed.readCapped(
          body.source().inputStream(),
          5_242_880,
          body.contentType()?.charset() ?: Charsets.UTF_8,
        )
      if (!Feed.isCalendar(text)) throw FeedException(FeedException.Why.NotCalendar, 0)
      // The url stored is the one passed in, so a retried fetch carries the https address, not a
      // redirect target.
      return Fetched.Got(url, text, reply.header("ETag"), reply.header("Last-Modified"))
    }
  }

  data class Checked(
    val url: String,
    val name: String?,
    val color: Int?,
  )

  /**
   * Same carries nothing to parse; Got carries the text plus the validators to send on the next
   * fetch.
   */
  sealed interface Fetched {
    data object Same : Fetched

    data class Got(
      val url: String,
      val text: String,
      val etag: String?,
      val modified: String?,
    ) : Fetched
  }

  /**
   * The link account's one calendar, read only and named after the account; its _SYNC_ID is the
   * feed's address. A feed without a colour shows in blue.
   */
  fun calendar(
    context: Context,
    account: Account,
    url: String,
    color: Int?,
  ) {
    val uri = Accounts.asAdapter(Calendars.CONTENT_URI, account)
    context.contentResolver.insert(
      uri,
      ContentValues().apply {
        put(Calendars.ACCOUNT_NAME, account.name)
        put(Calendars.ACCOUNT_TYPE, account.type)
        put(Calendars._SYNC_ID, url)
        put(Calendars.NAME, account.name)
        put(Calendars.CALENDAR_DISPLAY_NAME, account.name)
        put(Calendars.OWNER_ACCOUNT, account.name)
        // The colour literal is an opaque ARGB Long; toInt is needed because it exceeds
        // Int.MAX_VALUE.
        put(Calendars.CALENDAR_COLOR, color ?: 0xFF3F7FBF.toInt())
        put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ)
        // The zone is the device default when the row is created.
        put(Calendars.CALENDAR_TIME_ZONE, ZoneId.systemDefault().id)
        put(Calendars.SYNC_EVENTS, 1)
        put(Calendars.VISIBLE, 1)
      },
    )
  }

  /** The sync-now row: each of [accounts] shows as waiting and is synced now; [asked] turns true. */
  fun syncNow(
    context: Context,
    accounts: List<Account>,
    asked: MutableState<Boolean>,
  ) {
    for (account in accounts) {
      // The account's current status is copied with only its state changed; an account with no
      // entry starts from a default Status.
      val kept = SyncStatus.all.value[account.name] ?: SyncStatus.Status()
      SyncStatus.set(context, account, kept.copy(state = SyncStatus.State.Waiting))
      Accounts.syncNow(account)
    }
    // The flag is set once, after every account has been queued.
    asked.value = true
  }

  fun host(link: String): String =
    link.toHttpUrlOrNull()?.host?.removePrefix("www.") ?: link

  fun normalize(input: String): String? {
    val raw = input.trim()
    if (raw.isEmpty() || raw.any { it.isWhitespace() }) return null
    val cut = raw.indexOf("://")
    // cut > 0 requires a non-empty scheme; "://x" has cut 0, is treated as having no scheme, and
    // is later refused for its colon.
    val scheme = if (cut > 0) raw.substring(0, cut).lowercase() else ""
    val tail = if (cut > 0) raw.substring(cut + 3) else raw
    if (tail.isEmpty()) return null
    val joined =
      when (scheme) {
        "http" -> "http://" + tail
        "https", "webcal", "webcals" -> "https://" + tail
        "" -> {
          val head = raw.substringBefore('/')
          // Input without a scheme that has a colon before its first slash, such as host:8080/x,
          // is refused.
          if (head.contains(':')) return null
          "https://" + tail
        }
        else -> return null
      }
    return joined.toHttpUrlOrNull()?.takeIf { it.host.isNotEmpty() }?.toString()
  }

  // Resolves a string resource, falling back to the built-in English strings when no resources are loaded.
  private fun string(
    id: Int,
    vararg args: Any,
  ): String {
    val res = resources
    if (res == null) {
      // The id is looked up by name in the English table; an id without a pattern formats an empty
      // string.
      val pattern = Strings.English.strings[Strings.English.names[id]]
      return Strings.English.format(pattern ?: "", *args)
    }
    return if (args.isEmpty()) res.getString(id) else res.getString(id, *args)
  }

  /**
   * Refused is the only reason whose message includes the HTTP code; NotCalendar and NoEvents
   * share one message.
   */
  fun words(e: Exception): String =
    when (e) {
      is FeedException ->
        when (e.why) {
          FeedException.Why.NotAddress -> string(R.string.link_not_web_address)
          FeedException.Why.Already -> string(R.string.link_already)
          FeedException.Why.NotFound -> string(R.string.link_not_found)
          FeedException.Why.Private -> string(R.string.link_private)
          FeedException.Why.Refused -> string(R.string.link_refused, e.code)
          FeedException.Why.NotCalendar,
          FeedException.Why.NoEvents,
          -> string(R.string.link_not_calendar)
          FeedException.Why.TooBig -> string(R.string.link_too_big)
        }
      is UnknownHostException -> string(R.string.signin_no_connection)
      else -> string(R.string.link_unreachable)
    }
}
