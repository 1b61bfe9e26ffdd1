/*
 * Replays SearchPill with the saved text, change callback, hint, modifier and enabled state. Its
 * single flag word gets its lowest bit set and runs through updateChangedFlags, and p2 is ignored.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

internal class SearchPillLambda(
    val text: String,
    val onValueChange: Function1<String, Unit>,
    val hint: String,
    val modifier: Modifier,
    val enabled: Boolean,
    val flags: Int
) : Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    SearchPill(text, onValueChange, hint,modifier,enabled, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(flags or 1))
  }
}
