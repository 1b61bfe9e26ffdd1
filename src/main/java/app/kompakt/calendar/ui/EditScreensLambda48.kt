/*
 * When invoked, hands the Place captured at construction to Editing.choose.
 */
package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Place
import kotlin.Unit

private class EditScreensLambda48(
    private val `$editing`: Editing,
    private val `$it`: Place,
) : Function0<Unit> {
  public override fun invoke() {
    `$editing`.choose(`$it`)
  }
}
