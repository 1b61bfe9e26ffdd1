/*
 * Replays Header with its saved title, callbacks, subtitle and nested content lambda. The first
 * flag word is given its lowest bit and run through updateChangedFlags, flags2 is passed as saved,
 * and p2 is ignored.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl

internal class HeaderLambda(
    val title: String,
    val onBack: () -> Unit,
    val showBack: Boolean,
    val onAction: () -> Unit,
    val subtitle: String,
    val content: Function2<Composer?, Int, Unit>,
    val flags: Int,
    val flags2: Int
)  : Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    Header(title, onBack,showBack, onAction, subtitle, content, p1 as ComposerImpl,AnchoredGroupPath.updateChangedFlags(flags or 1),flags2)
  }
}
