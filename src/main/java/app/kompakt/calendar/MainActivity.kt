/*
 * Routes incoming intents to app screens and starts background work whenever the activity resumes.
 * handle checks an intent in a fixed order. First comes the add-account flag, then a calendar feed
 * link, and both need no permission. Once READ_CALENDAR is granted, it then tries shared or opened
 * calendar files, which go to Incoming on its coroutine scope, and finally the view, edit, insert
 * and send actions. Each branch calls nav.home() before opening its Screen. An intent that arrives
 * without the permission is kept in waiting and replayed by onResume once the permission is
 * granted. onResume also runs a sync at most every five minutes, starts Planner and refreshes
 * birthdays.
 */
package app.kompakt.calendar

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.IntentCompat
import app.kompakt.calendar.sync.Links
import app.kompakt.calendar.ui.Doc
import app.kompakt.calendar.ui.Editing
import app.kompakt.calendar.ui.FileImport
import app.kompakt.calendar.ui.Nav
import app.kompakt.calendar.ui.Screen
import com.calralin.mmd.ThemeMMD
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class MainActivity : ComponentActivity() {
    /**
     * The permission is checked anew at every use rather than cached, so a grant made while the
     * app was paused takes effect on the next resume.
     */
    fun granted() =
        checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

    /**
     * The composed App and handle share this one Nav, so screens opened from intents show up in
     * the UI.
     */
    val nav = Nav()

    /** A request that arrived before the calendar permission did; handled on
     *  resume once the permission is granted. */
    var waiting: Intent? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A non-null bundle means the activity was recreated. Skipping the launch intent then
        // keeps the same screen from being pushed a second time.
        if (bundle == null) handle(intent)
        setContent { ThemeMMD { App(nav) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /** VIEW opens a stored event; EDIT/INSERT open the app's own editor, seeded
     *  with whatever the caller knew. Calendar links and shared .ics files are
     *  taken before those. */
    fun handle(intent: Intent?) {
        intent ?: return

        // Permission-free forms first.
        if (intent.getBooleanExtra("add_account", false)) {
            nav.home()
            nav.open(Screen.AddAccount)
            return
        }

        val link = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
                ?.takeIf { it.scheme.equals("webcal", true) || it.scheme.equals("webcals", true) }
                ?.toString()
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()?.takeIf { text ->
                // Only a single token that reads as a calendar feed counts as a link
                if (text.isEmpty() || text.any { it.isWhitespace() }) return@takeIf false
                // With no colon, substringBefore returns the empty default, so plain words fall to
                // the else branch and are not a link.
                when (text.substringBefore(':', "").lowercase(Locale.ROOT)) {
                    "webcal", "webcals" -> Links.normalize(text) != null
                    "http", "https" -> {
                        // An unparsable URL returns false. The path is lowercased, so a path
                        // ending in ".ICS" or containing "/iCal/" still matches.
                        val path = text.toHttpUrlOrNull()?.encodedPath?.lowercase(Locale.ROOT)
                            ?: return@takeIf false
                        path.endsWith(".ics") || "/ical/" in path || "/calendar/" in path
                    }
                    else -> false
                }
            }
            else -> null
        }
        if (link != null) {
            // Resetting to home first puts the new screen directly above home, not above whatever
            // stack was open.
            nav.home()
            nav.open(Screen.AddLink(link))
            return
        }

        if (!granted()) {
            // Only the latest blocked intent is kept, and a newer one replaces it.
            waiting = intent
            return
        }

        // Parameters are dropped, so "text/calendar; charset=utf-8" becomes "text/calendar".
        val type = intent.type?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
        var uri: Uri? = null
        var shared: String? = null
        val incoming = when (intent.action) {
            Intent.ACTION_VIEW -> {
                val data = intent.data
                // Only content and file URIs can be files. URIs from the calendar provider's
                // authority are skipped here, so they reach the event-viewing branch below.
                if (data == null || data.scheme != "content" && data.scheme != "file" ||
                    data.authority == "com.android.calendar"
                ) {
                    false
                } else {
                    // The declared type wins; otherwise ask the provider, then fall back to the name
                    val mime = type ?: runCatching { contentResolver.getType(data) }.getOrNull()
                        ?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
                    if (mime in Incoming.TYPES || data.path?.endsWith(".ics", ignoreCase = true) == true) {
                        uri = data
                        true
                    } else {
                        false
                    }
                }
            }
            Intent.ACTION_SEND -> if (type in Incoming.TYPES) {
                // A stream extra is preferred. Plain text is read only when no stream URI was
                // sent.
                uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                if (uri == null) shared = intent.getStringExtra(Intent.EXTRA_TEXT)
                uri != null || shared != null
            } else {
                false
            }
            else -> false
        }
        if (incoming) {
            // The resolver is taken from the application context, so the launched coroutine holds
            // no reference to this activity.
            val resolver = applicationContext.contentResolver
            Incoming.scope.launch {
                Incoming.open(nav, shared, resolver, uri)
            }
            return
        }

        val app = CalendarApp.instance
        val settings = app.prefs.now
        val mine = app.phone.calendars()

        when (intent.action) {
            Intent.ACTION_VIEW -> {
                // The event id is the last path segment, so a path ending in "/events/42" gives
                // 42. A non-numeric segment or an unknown event ends handling without opening a
                // screen.
                val id = intent.data?.lastPathSegment?.toLongOrNull() ?: return
                val begin = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0L)
                val finish = intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0L)
                val event = app.phone.detail(id) ?: return
                nav.home()
                nav.open(
                    Screen.Event(
                        id,
                        begin.takeIf { it > 0 } ?: event.start,
                        finish.takeIf { it > 0 } ?: event.end,
                    )
                )
            }
            Intent.ACTION_EDIT, Intent.ACTION_INSERT -> {
                val zone = ZoneId.systemDefault()
                val allDay = intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
                val begin = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0L)
                val finish = intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0L)
                val editing = FileImport.new(null, settings, mine)
                // All-day times are read in UTC, others in the device zone.
                fun wall(ms: Long) = if (allDay) Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC).toLocalDateTime()
                    else Instant.ofEpochMilli(ms).atZone(zone).toLocalDateTime()
                val start = if (begin > 0) wall(begin) else editing.draft.start
                val draft = editing.draft.copy(
                    title = intent.getStringExtra(CalendarContract.Events.TITLE).orEmpty(),
                    start = start,
                    end = if (finish > begin && begin > 0) wall(finish) else start.plusHours(1),
                    allDay = allDay,
                    location = intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION).orEmpty(),
                    notes = intent.getStringExtra(CalendarContract.Events.DESCRIPTION).orEmpty(),
                )
                editing.draft = draft
                // The RRULE extra is passed on as sent, and is null when the caller gave none.
                nav.editing = Editing(null, null, editing.draft, false, null, intent.getStringExtra(CalendarContract.Events.RRULE))
                nav.home()
                nav.open(Screen.Edit)
            }
            Intent.ACTION_SEND -> {
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
                if (text.isEmpty()) return
                // Title from the first line, notes from all of it when there are several.
                val editing = FileImport.new(null, settings, mine)
                // The first line, cut to 300 characters, is read against the current time.
                editing.read(text.lineSequence().first().take(300), LocalDateTime.now(), settings, mine)
                if ('\n' in text) editing.draft = editing.draft.copy(notes = text)
                nav.editing = editing
                nav.home()
                nav.open(Screen.Edit)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The counter goes up once per resume, before any replay or sync.
        Resumes.count.value += 1
        // waiting is cleared before handle runs, so the held intent is replayed only once.
        waiting?.takeIf { granted() }?.let { waiting = null; handle(it) }

        val app = CalendarApp.instance
        val prefs = app.prefs
        // Sync at most every five minutes.
        val now = System.currentTimeMillis()
        // The timestamp is written before syncAll runs, so a sync that throws is retried only
        // after another five minutes (300_000 ms).
        if (granted() && now - prefs.p.getLong("lastSync", 0L) > 300_000) {
            prefs.p.edit().putLong("lastSync", now).apply()
            try {
                syncAll(this, Doc.others(app.phone.calendars()))
            } catch (_: Throwable) {
                // A failed sync is left for the next resume.
            }
        }

        if (granted()) {
            val context = applicationContext
            // A new thread is started on each resume that has the permission.
            thread { Planner.run(context, keepWatching = true) }
        }

        // The settings are read here, on the calling thread, and the birthday thread below uses
        // that copy.
        val settings = prefs.now
        if (granted()) Thread {
            // Refreshed when birthdays are enabled or a calendar for them exists.
            if (settings.birthdays || birthdaysCalendar(this) != null) {
                refreshBirthdays(this, settings.birthdays, settings.birthdayReminder)
            }
        }.start()
    }
}
