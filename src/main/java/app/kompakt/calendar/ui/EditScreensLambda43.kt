/*
 * Fills a paged column with rows from EditScreensLambda43Helper: an all-day row always, and hours,
 * minutes and length rows only when the draft is not all-day. The start time is read once from
 * draft.start, so the hours and minutes rows share one value.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.MutableState
import app.kompakt.calendar.store.Draft
import kotlin.Unit

private class EditScreensLambda43(
    private val `$draft`: Draft,
    private val `$editing`: Editing,
    private val `$lookup`: MutableState<Lookup>,
    private val `$vague`: Boolean,
    private val `$length`: Long,
) : Function1<PagedScope, Unit> {
  public override fun invoke(`$this$pagedColumn`: PagedScope) {
    val draft = `$draft`
    val editing = `$editing`
    val lookup = `$lookup`
    `$this$pagedColumn`.item(key = "allday", pad = false) { EditScreensLambda43Helper.allDayRow(draft, editing, lookup) }
    if (!draft.allDay) {
        val timeBegin = draft.start.toLocalTime()
        val vague = `$vague`
        val length = `$length`
        `$this$pagedColumn`.item(key = "hours", pad = false) { EditScreensLambda43Helper.hoursRow(timeBegin, vague, draft, editing, length) }
        `$this$pagedColumn`.item(key = "minutes", pad = false) { EditScreensLambda43Helper.minutesRow(timeBegin, vague, draft, editing, length) }
        `$this$pagedColumn`.item(key = "length", pad = false) { EditScreensLambda43Helper.lengthRow(draft, vague, length, editing) }
    }
  }
}
