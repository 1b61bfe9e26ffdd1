package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.kompakt.calendar.R
import app.kompakt.calendar.model.Resource
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.store.Draft
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import app.kompakt.calendar.of

/** The time row: the draft's start–end range, or "All day". */
@Composable
internal fun draftTimeRow(subject: Draft, nav: Nav, use24Hour: Boolean) {
    // Tapping the row opens the time picker. The lambda is remembered per nav so it is not rebuilt
    // on every recomposition.
    val time = stringResource(R.string.row_time)
    Fact(time, if (subject.allDay) stringResource(R.string.all_day) else
        Words.range(subject.start.toLocalTime(), subject.end.toLocalTime(), use24Hour),
        onClick = remember(nav) { { nav.open(Screen.PickTime) } })
}

/** A row with the event's title and when it happens, read against [date]. */
@Composable
internal fun resourceSummaryRow(subject: Resource, date: LocalDate, use24Hour: Boolean) {
    // A missing or blank title shows the "no title" text instead.
    val title = subject.master.title.orEmpty().ifBlank { stringResource(R.string.no_title) }
    val master = subject.master
    val zone = ZoneId.systemDefault()
    val detail = if (master.allDay) {
        // All-day events are stored as UTC midnights; the end is exclusive.
        val first = LocalDateTime.ofInstant(Instant.ofEpochMilli(master.start), ZoneOffset.UTC).toLocalDate()
        val last = LocalDateTime.ofInstant(Instant.ofEpochMilli(master.endMillis), ZoneOffset.UTC)
            .toLocalDate().minusDays(1L)
        // A one-day event ending at the next UTC midnight gives last == first. A zero-length event
        // gives last < first. Both show as a single day.
        if (last <= first) {
            Words.short(first, date) + " · " + of(R.string.all_day)
        } else {
            // A multi-day event shows first and last day. The last is the day before the exclusive
            // end.
            of(R.string.date_span, Words.short(first, date), Words.short(last, date))
        }
    } else {
        // Timed events are shown in the device's current zone.
        val start = LocalDateTime.ofInstant(Instant.ofEpochMilli(master.start), zone)
        val end = LocalDateTime.ofInstant(Instant.ofEpochMilli(master.endMillis), zone)
        when {
            // An event with no length shows only its start time.
            end == start -> Words.short(start.toLocalDate(), date) + " · " + Words.time(start.toLocalTime(), use24Hour)
            // An event within one local day shows one date and a time range. Otherwise both ends
            // carry their own date and time.
            start.toLocalDate() == end.toLocalDate() -> Words.short(start.toLocalDate(), date) + " · " + Words.range(start.toLocalTime(), end.toLocalTime(), use24Hour)
            else -> of(R.string.date_span,
                of(R.string.date_and_time, Words.short(start.toLocalDate(), date), Words.time(start.toLocalTime(), use24Hour)),
                of(R.string.date_and_time, Words.short(end.toLocalDate(), date), Words.time(end.toLocalTime(), use24Hour))
            )
        }
    }
    ListRow(title, detail = detail)
}
