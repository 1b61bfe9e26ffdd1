/*
 * Fills a paged column with the rows of an edit form, in the order of the item calls. Some rows
 * appear only under conditions read from Editing during the call. draft is read once up front, so
 * every row added in one pass gets the same Draft, even if a row later changes editing.draft.
 */
package app.kompakt.calendar.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import app.kompakt.calendar.model.Vague
import app.kompakt.calendar.store.Cal
import java.time.LocalDate
import kotlin.Unit

private class EditScreensLambda8(
    private val `$editing`: Editing,
    private val `$base`: LocalDate,
    private val `$nav`: Nav,
    private val `$isVague`: Boolean,
    private val `$cal`: Cal,
    private val `$permissions`: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : Function1<PagedScope, Unit> {
  public override fun invoke(`$this$pagedColumn`: PagedScope) {
    val editing = `$editing`
    val draft = editing.draft
    val base = `$base`
    val nav = `$nav`
    // Keys are fixed strings, so each row keeps its identity when conditional rows appear or
    // vanish between passes.
    `$this$pagedColumn`.item(key = "day", pad = false) { EditScreenDayItem(draft, base, nav) }
    val vague = editing.vague
    if (vague != null && vague != Vague.Month) `$this$pagedColumn`.item(key = "which", pad = false) { EditScreensLambda8Helper.whichRow(editing, vague, base) }
    if (draft.allDay) `$this$pagedColumn`.item(key = "last", pad = false) { EditScreensLambda8Helper.lastDayRow(draft, base, nav) }
    val isVague = `$isVague`
    `$this$pagedColumn`.item(key = "time", pad = false) { EditScreenTimeItem(draft, isVague, nav) }
    val cal = `$cal`
    `$this$pagedColumn`.item(key = "cal", pad = false) { EditScreenCalItem(cal, nav) }
    `$this$pagedColumn`.item(key = "where", pad = false) { EditScreensLambda8Helper.whereRow(editing, draft, nav) }
    // The card holding the permissions launcher is added only while lookup is Lookup.Ask.
    if (editing.lookup == Lookup.Ask) {
        val permissions = `$permissions`
        `$this$pagedColumn`.item(key = "askplaces", pad = false) { EditScreensLambda8Helper.askPlacesCard(permissions) }
    }
    if (editing.asks) `$this$pagedColumn`.item(key = "whichplace", pad = false) { EditScreensLambda8Helper.whichPlaceCaption(editing, nav) }
    `$this$pagedColumn`.item(key = "repeat", pad = false) { EditScreensLambda8Helper.repeatRow(editing, base, nav) }
    `$this$pagedColumn`.item(key = "remind", pad = false) { EditScreenRemindItem(draft, nav) }
    `$this$pagedColumn`.item(key = "notes", pad = false) { EditScreenNotesItem(draft, nav) }
  }
}
