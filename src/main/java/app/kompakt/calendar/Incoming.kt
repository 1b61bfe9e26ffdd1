package app.kompakt.calendar

import android.content.ContentResolver
import android.net.Uri
import app.kompakt.calendar.model.Feed
import app.kompakt.calendar.sync.Links
import app.kompakt.calendar.ui.Nav
import app.kompakt.calendar.ui.Screen
import app.kompakt.calendar.ui.Told
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/** Calendar files other apps hand over (VIEW or SEND): read, parsed and shown on the Import screen. */
object Incoming {
    /** The iCalendar types taken as a calendar file. */
    val TYPES = setOf("text/calendar", "text/x-vcalendar", "application/ics")

    /** Outlives the activity that started the reading, and holds none. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Reads [uri] (at most 5 MiB) or else the [shared] text, then opens the Import screen, or tells why it could not. */
    suspend fun open(nav: Nav, shared: String?, resolver: ContentResolver, uri: Uri?) {
        try {
            nav.fileEvents = withContext(Dispatchers.IO) {
                val text = uri?.let { resolver.openInputStream(it)?.use { s -> Feed.readCapped(s, 5_242_880, Charsets.UTF_8) } ?: throw FileNotFoundException(it.toString()) }
                Feed.file(text ?: shared.orEmpty())
            }
            nav.open(Screen.Import)
        } catch (e: Exception) {
            nav.told = Told(Links.words(e))
        }
    }
}
