/*
 * Forwards a no-argument call to EditScreen$leave with the four captured values; the Draft passed
 * is the one captured at construction, which may differ from the current editing.draft.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.MutableState
import app.kompakt.calendar.store.Draft
import kotlin.Unit

private class EditScreensLambda12(
    private val `$editing`: Editing,
    private val `$draft`: Draft,
    private val `$nav`: Nav,
    private val `$requestNotes`: MutableState<Boolean>,
) : Function0<Unit> {
  public override fun invoke() {
    `EditScreen$leave`(`$editing`, `$draft`, `$nav`, `$requestNotes`)
  }
}
