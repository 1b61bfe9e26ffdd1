/*
 * Holds every argument of one BigButton_WH_ejsw call so it can be replayed. invoke ignores p2,
 * sets the lowest bit of flags and passes the result through updateChangedFlags.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

internal class BigButtonLambda(
    val text: String,
    val enabled: Boolean,
    val modifier: Modifier,
    val primary: Boolean,
    val widthDp: Float,
    val onClick: () -> Unit,
    val flags: Int,
    val flags2: Int
) : Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    // p1 must be a ComposerImpl, so any other Composer or null makes the cast throw.
    BigButton_WH_ejsw(text, enabled, modifier, primary, widthDp, onClick, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(flags or 1),flags2)
  }
}
