/*
 * When invoked, clears focus in the captured FocusManager.
 */
package app.kompakt.calendar.ui

import androidx.compose.ui.focus.FocusManager
import kotlin.Unit

private class EditScreensLambda16(
    private val `$focusManager`: FocusManager,
) : Function0<Unit> {
  public override fun invoke() {
    `$focusManager`.clearFocus()
  }
}
