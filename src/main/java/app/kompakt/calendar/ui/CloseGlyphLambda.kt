/*
 * Replays CloseGlyph_8Feqmps at the saved size. The saved flags get their lowest bit set and are
 * run through updateChangedFlags, and the int passed to invoke is unused.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl

internal class CloseGlyphLambda(
    val size: Float,
    val flags: Int
) : Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    CloseGlyph_8Feqmps(size,p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(flags or 1))
  }
}
