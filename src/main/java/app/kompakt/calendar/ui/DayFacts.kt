package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.kompakt.calendar.R
import app.kompakt.calendar.of
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.store.Draft

import java.time.LocalDate

// The day as the form has it — one day, or a span when one day is not enough.
// An all-day end is exclusive, so the span shows the day before it.
@Composable
internal fun DayFact(draft: Draft, today: LocalDate, nav: Nav) = Fact(
    stringResource(R.string.row_day),
    if (draft.allDay && draft.end.toLocalDate().minusDays(1).isAfter(draft.start.toLocalDate())) {
        // A start on day 3 with exclusive end day 6 shows days 3 to 5; an end on day 4 fails the
        // test and shows one day.
        of(
            R.string.date_span,
            Words.short(draft.start.toLocalDate(), today),
            Words.short(draft.end.toLocalDate().minusDays(1), today),
        )
    }
    else Words.short(draft.start.toLocalDate(), today),
    onClick = { nav.open(Screen.PickDay) }
)

// The last day of an entry, never before its first.
@Composable
internal fun LastDayFact(draft: Draft, today: LocalDate, nav: Nav) = Fact(
    stringResource(R.string.row_last_day),
    Words.short(draft.end.toLocalDate().minusDays(1).coerceAtLeast(draft.start.toLocalDate()), today),
    onClick = { nav.open(Screen.PickLastDay) }
)
