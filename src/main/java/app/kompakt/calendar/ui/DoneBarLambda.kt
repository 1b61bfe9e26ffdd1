/*
 * Replays DoneBar with a saved Told, click callback and modifier. kind picks a branch, but both
 * branches make the same DoneBar call, so every kind value draws the same bar.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

internal class DoneBarLambda(
    val told: Told,
    val onClick: () -> Unit,
    val modifier: Modifier,
    val flags: Int,
    val kind: Int
) : Function2<Composer?, Int, Unit>{
  override fun invoke(p1: Composer?, p2: Int) {
    when(kind) {
      // The composer passed in must be a ComposerImpl, or the cast throws.
      0 -> DoneBar(told, onClick, modifier, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(flags or 1))
      else -> DoneBar(told, onClick, modifier, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(flags or 1))

    }
  }

}
