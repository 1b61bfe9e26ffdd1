/*
 * Shows one occurrence of a calendar event and lets the user copy its facts, open directions, and
 * edit or delete it. The event detail and its calendar are read from CalendarApp.phone and read
 * again whenever CalendarApp.changes gives a new version. A single `asking` value picks which
 * bottom sheet is open. For a repeating event, edit and delete go through a sheet that chooses
 * between this occurrence (screen.begin and screen.end) and the whole series. whenWords turns the
 * occurrence's begin and end millis into the time row.
 */
package app.kompakt.calendar.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.R
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.of
import app.kompakt.calendar.store.Detail
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * One occurrence of an event: its time, place, repeat, reminders, calendar, guests and notes.
 * An event in a writable calendar can be edited or deleted; a repeating one asks first whether
 * that is for this occurrence or for all of them.
 */
@Composable
fun EventScreen(nav: Nav, screen: Screen.Event) {
    val context = LocalContext.current
    val version by CalendarApp.changes.collectAsState()
    val today = rememberToday()
    val h24 = DateFormat.is24HourFormat(context)
    // Read again when calendar data changes; null once the event is gone.
    val d = remember(screen, version) { CalendarApp.phone.detail(screen.id) }
    // The calendar is looked up only when d changes. A null d gives a null cal, and a null cal
    // hides edit and delete.
    val cal = remember(d) { d?.let { CalendarApp.phone.calendar(it.calendarId) } }
    // Kept without keys, so an open sheet survives the recompositions that a new version causes;
    // Asking.None means no sheet.
    var asking by remember { mutableStateOf(Asking.None) }
    // A null or blank rule counts as not repeating. This one flag decides whether edit and delete
    // ask about occurrence versus series.
    val repeats = !d?.rrule.isNullOrBlank()
    // A blank title shows the no-title text; once the event is gone the header title is empty.
    val title = d?.title?.ifBlank { stringResource(R.string.no_title) } ?: ""

    // Closes any sheet, then sets nav.editing before Screen.Edit is opened, so the edit screen is
    // opened with the value already in place.
    fun edit(e: Editing) {
        asking = Asking.None
        nav.editing = e
        nav.open(Screen.Edit)
    }
    // Runs the given store call, then leaves a "deleted" message in nav.told and goes back. Every
    // delete path, single or repeating, ends here.
    fun delete(how: () -> Unit) {
        asking = Asking.None
        how()
        nav.told = Told(of(R.string.deleted))
        nav.back()
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Header(title, { nav.back() }) {
                // Both buttons need the event and a calendar that is known and writable (`== true`
                // also rejects a null cal).
                if (d != null && cal?.writable == true) {
                    // A repeating event only opens the EditRepeating sheet; any other event edits
                    // the whole event at once.
                    PressIcon(stringResource(R.string.edit_event), { if (repeats) asking = Asking.EditRepeating else edit(FileImport.of(d)) }, content = ComposableSingletonsEventScreenKt.lambda_2)
                    // Delete never acts directly: a single event gets the Delete sheet, a
                    // repeating one the DeleteRepeating sheet.
                    PressIcon(stringResource(R.string.delete), { asking = if (repeats) Asking.DeleteRepeating else Asking.Delete }, content = ComposableSingletonsEventScreenKt.lambda_3)
                }
            }
            // When the event is gone, a centred message replaces the list but the header stays.
            if (d == null) Centered(stringResource(R.string.event_gone), emptyList(), ComposableSingletonsEventScreenKt.lambda_1)
            else PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
                // The time row always shows, and a long press copies its worded text.
                item("when") { CopyFact(R.string.row_time, whenWords(d, screen, today, h24), nav) }
                if (d.location.isNotBlank()) item("where") { Fact(stringResource(R.string.row_where), d.location, onClick = { asking = Asking.Place }) }
                // The repeat row appears only when Words.repeat gives a non-null text for the
                // rule.
                Words.repeat(d.rrule, today)?.let { item("repeat") { CopyFact(R.string.fact_repeats, it, nav) } }
                if (d.reminders.isNotEmpty()) item("reminders") {
                    // One reminder per line, each worded for an all-day or a timed event as
                    // d.allDay says.
                    Fact(stringResource(R.string.row_reminder), d.reminders.joinToString("\n") { Doc.reminderWords(it, d.allDay) })
                }
                item("calendar") { Fact(stringResource(R.string.row_calendar), cal?.name ?: stringResource(R.string.calendar_unnamed)) }
                // Guests show by name, or by address when they have none; a long press copies both.
                if (d.attendees.isNotEmpty()) item("guests") {
                    // A guest with a name is copied as "name <email>", and one without a name as
                    // the bare email, one guest per line.
                    CopyFact(R.string.fact_guests, Words.list(d.attendees.map { it.name.ifBlank { it.email } }), nav,
                        d.attendees.joinToString("\n") { if (it.name.isNotBlank()) "${it.name} <${it.email}>" else it.email })
                }
                if (d.notes.isNotBlank()) item("notes") { CopyFact(R.string.row_notes, d.notes, nav) }
            }
        }

        // Drawn after the column inside the Box, so it lies over the list at the bottom; a tap
        // clears the message.
        DoneBar(nav.told, onClick = { nav.told = null }, Modifier.align(Alignment.BottomCenter))

        // Sheets need the detail, so if the event vanishes while a sheet is open, no sheet is
        // drawn even though asking keeps its value.
        if (d != null) {
            val dismiss = { asking = Asking.None }
            val cancel = stringResource(R.string.cancel)
            when (asking) {
                Asking.None -> {}
                Asking.Place -> Sheet(d.location, null, dismiss) {
                    BigButton(stringResource(R.string.directions)) {
                        // The sheet is closed before the intent starts, so it is closed whether or
                        // not an app opens.
                        asking = Asking.None
                        // A failure when no app handles the intent is swallowed, so the tap only
                        // closes the sheet.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(d.location)))) }
                    }
                    BigButton(stringResource(R.string.copy_address)) { asking = Asking.None; copy(context, nav, d.location) }
                    BigButton(cancel, true, onClick = dismiss)
                }
                Asking.Delete -> Sheet(stringResource(R.string.delete_event), title, dismiss) {
                    // Removes the whole event by its id.
                    BigButton(stringResource(R.string.delete)) { delete { CalendarApp.phone.delete(d.id) } }
                    BigButton(cancel, true, onClick = dismiss)
                }
                Asking.DeleteRepeating -> Sheet(stringResource(R.string.delete_repeating), title, dismiss) {
                    // "Only this" removes just the occurrence that starts at screen.begin; "all of
                    // them" removes the event and so every occurrence.
                    BigButton(stringResource(R.string.only_this)) { delete { CalendarApp.phone.deleteOne(d.id, screen.begin) } }
                    BigButton(stringResource(R.string.all_of_them)) { delete { CalendarApp.phone.delete(d.id) } }
                    BigButton(cancel, true, onClick = dismiss)
                }
                Asking.EditRepeating -> Sheet(stringResource(R.string.edit_repeating), title, dismiss) {
                    // "Only this" edits from this occurrence's begin and end; "all of them" edits
                    // the series as stored.
                    BigButton(stringResource(R.string.only_this)) { edit(FileImport.of(d, screen.begin, screen.end)) }
                    BigButton(stringResource(R.string.all_of_them)) { edit(FileImport.of(d)) }
                    BigButton(cancel, true, onClick = dismiss)
                }
            }
        }
    }
}

/** A fact whose value a long press copies ([copied], when that differs from what is shown). */
@Composable
private fun CopyFact(label: Int, text: String, nav: Nav, copied: String = text) {
    // The context is read during composition because the long-press lambda runs later, outside it.
    val context = LocalContext.current
    Fact(stringResource(label), text, onLongClick = { copy(context, nav, copied) }, longClickLabel = stringResource(R.string.copy))
}

/**
 * Puts the text on the clipboard as plain text with no label, then shows the "copied" message
 * through nav.told.
 */
private fun copy(context: Context, nav: Nav, text: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, text))
    nav.told = Told(of(R.string.copied))
}

/** When this occurrence runs: its day and times, or its days when it spans several. */
private fun whenWords(d: Detail, screen: Screen.Event, today: LocalDate, h24: Boolean): String {
    // All-day times are read in UTC so the date does not move with the user's zone.
    val zone = if (d.allDay) ZoneOffset.UTC else ZoneId.systemDefault()
    // Example: an all-day event on one day has begin at 00:00 UTC that day and end at 00:00 UTC
    // the next day.
    val from = Instant.ofEpochMilli(screen.begin).atZone(zone).toLocalDateTime()
    // An all-day end is the start of the day after the last one.
    val to = Instant.ofEpochMilli(screen.end).atZone(zone).toLocalDateTime().let { if (d.allDay) it.minusDays(1) else it }
    // Each day is worded relative to today.
    fun day(t: LocalDateTime) = Words.day(t.toLocalDate(), today)
    return when {
        // In that example, to drops back to the same day, so the single-day branch is chosen. A
        // two-day event ends one date later and gets a span.
        d.allDay && to.toLocalDate() > from.toLocalDate() -> of(R.string.date_span, day(from), day(to))
        d.allDay -> of(R.string.reminder_when_all_day, day(from))
        // For a timed event from 22:00 to 01:00 the next day, the dates differ, so the else branch
        // shows a day and time at each end.
        to.toLocalDate() == from.toLocalDate() -> of(R.string.date_and_time, day(from), Words.range(from.toLocalTime(), to.toLocalTime(), h24))
        else -> of(R.string.date_span, of(R.string.date_and_time, day(from), Words.time(from.toLocalTime(), h24)), of(R.string.date_and_time, day(to), Words.time(to.toLocalTime(), h24)))
    }
}
