/*
 * Lists the events from an opened calendar file and lets the user pick a shown, writable calendar
 * to add them to. The file comes from nav.fileEvents. The chosen calendar id starts at
 * FileImport.defaultCalendar and changes through the radio rows. The add button gets the matching
 * calendar (or null when none matches), the adding flag and the status text. The status line shows
 * the adding text while adding is true, and otherwise the last status.
 */
package app.kompakt.calendar.ui

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.R
import java.time.LocalDate

/** The events of an opened calendar file, the calendar to add them to, and "Add all". */
@Composable
fun ImportScreen(nav: Nav) {
    val file = nav.fileEvents
    // Without a file the screen runs the back action once from an effect and returns before
    // drawing anything.
    if (file == null) { LaunchedEffect(Unit, ImportScreenBackAction(nav)); return }
    val settings = CalendarApp.instance.prefs.settings.collectAsState()
    // Writable calendars that are shown, worked out once when the screen opens.
    val calendars = remember { CalendarApp.phone.calendars().filter { it.writable && it.id !in settings.value.hidden } }
    // Holds a calendar id, not a calendar. If no listed calendar has that id, the add button
    // receives null.
    val chosen = remember { mutableLongStateOf(FileImport.defaultCalendar(calendars, settings.value)) }
    val adding = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Remembered once, so the event rows keep the same "today" while the screen stays open.
    val today = remember { LocalDate.now() }
    val is24 = DateFormat.is24HourFormat(LocalContext.current)
    Column(Modifier.fillMaxSize()) {
        // The count goes in twice: once to pick the plural form, once as the format argument.
        Header(pluralStringResource(R.plurals.import_count, file.events.size, file.events.size), back = { nav.back() })
        PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
            // The capped notice comes before the events.
            if (file.capped) item("capped") { ImportScreenNotice(file) }
            // Rows are keyed by index, so two identical events still get distinct keys.
            file.events.forEachIndexed { i, event -> item("e$i") { resourceSummaryRow(event, today, is24) } }
            item("calendar", true) { Heading(stringResource(R.string.row_calendar)) }
            if (calendars.isEmpty()) item("none") { Note(stringResource(R.string.no_writable_calendar)) }
            // Tapping a row only changes chosen; nothing is added until the button is pressed.
            calendars.forEach { c -> item(c.id) { RadioRow(c.name, c.id == chosen.longValue) { chosen.longValue = c.id } } }
        }
        ImportScreenAddButton(settings, adding, status, file, calendars.firstOrNull { it.id == chosen.longValue }, nav, scope)
        StatusLine(if (adding.value) stringResource(R.string.import_adding) else status.value)
    }
}
