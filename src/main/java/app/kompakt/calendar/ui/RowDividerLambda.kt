/*
 * Replays RowDivider_kHDZbjc with the saved thickness. The first flag word gets its lowest bit set
 * and goes through updateChangedFlags, and flags2 passes unchanged.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl

internal class RowDividerLambda(
    val thickness: Float,
    val flags: Int,
    val flags2: Int
) : Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    RowDivider_kHDZbjc(thickness, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(flags or 1),flags2)
  }
}
