/*
 * Replays Dotted with the saved modifier and both flag words. Only the first word gets its lowest
 * bit set and goes through updateChangedFlags; the second passes unchanged.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

internal class DottedLambda(
    val modifier: Modifier,
    val flags: Int,
    val flags2: Int
)
  : Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    Dotted(modifier,p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(flags or 1),flags2)
  }
}
