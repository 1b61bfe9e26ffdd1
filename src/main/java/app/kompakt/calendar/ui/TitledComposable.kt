/*
 * Shares one replay class among three composables that each take a title and a click callback,
 * with kind choosing which one is drawn.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl

internal class TitledComposable(
    val title: String,
    val onClick: () -> Unit,
    val flags: Int,
    val kind: Int)
  : Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    // kind 0 draws Sliders, 1 draws AddSquare, and every other value draws HeaderButton. Each gets
    // the saved flags with their lowest bit set.
    when (kind) {
      0 -> Sliders(title, onClick, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(flags or 1))
      1 -> AddSquare(title, onClick, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(flags or 1))
      else -> HeaderButton(title, onClick, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(flags or 1))
    }
  }
}
