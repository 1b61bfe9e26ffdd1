/*
 * Holds three callbacks built from captured values. The day handler turns a chosen LocalDate into
 * new start or end times on Editing's draft, then calls Nav.back in every branch. The other two
 * fill lists: one adds an AlertDueItem per Alerts.Due read from state, and one adds a
 * SearchResultRow per result, keyed by resultKey.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import app.kompakt.calendar.AlertActivity
import app.kompakt.calendar.Alerts
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.Unit

private class EditScreensLambda30Day(
    private val `$pickingLast`: Boolean,
    private val `$base`: LocalDate,
    private val `$editing`: Editing,
    private val `$nav`: Nav,
) : Function1<LocalDate, Unit> {
  public override fun invoke(day: LocalDate) {
    val base = `$base`
    val editing = `$editing`
    if (`$pickingLast`) {
        // The end of an all-day event is exclusive, so it lies one day after the last day.
        val end = maxOf(day, base).plusDays(1L)
        editing.draft = editing.draft.copy(end = end.atStartOfDay())
        editing.lock(Field.When)
    } else if (editing.draft.allDay) {
        // Moving an all-day event keeps its length in days.
        val days = ChronoUnit.DAYS.between(base, editing.draft.end.toLocalDate()).coerceAtLeast(1L)
        editing.draft = editing.draft.copy(start = day.atStartOfDay(), end = day.plusDays(days).atStartOfDay())
        editing.vague = null
        editing.lock(Field.When)
    } else {
        editing.setDay(day)
    }
    `$nav`.back()
  }
}

private class EditScreensLambda30(
    private val `$due`: MutableState<List<Alerts.Due>>,
    private val `$context`: AlertActivity,
    private val `$inFuture`: Boolean,
    private val `$today`: LocalDate?,
) : Function1<PagedScope, Unit> {
  public override fun invoke(`$this$pagedColumn`: PagedScope) {
    val items: List<Alerts.Due> = `$due`.value
    items.forEach { due ->
        `$this$pagedColumn`.item(key = "${due.eventId}@${due.begin}", pad = false) {
            AlertDueItem(`$context`, due, `$today`, `$inFuture`)
        }
    }
  }
}

private class EditScreensLambda30Results(
    private val `$results`: List<Any>,
    private val `$today`: LocalDate,
    private val `$flag`: Boolean,
    private val `$nav`: Nav,
) : Function1<LazyListScope, Unit> {
  public override fun invoke(`$this$pagedLazyColumn`: LazyListScope) {
    `$this$pagedLazyColumn`.items(`$results`, key = { resultKey(it) }) { result ->
        SearchResultRow(result, `$today`, `$flag`, `$nav`)
    }
  }
}
