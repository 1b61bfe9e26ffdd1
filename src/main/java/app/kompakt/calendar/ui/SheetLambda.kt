/*
 * Replays Sheet with the saved title, subtitle, dismiss callback and content, which must already
 * be a ComposableLambdaImpl. The single flag word gets its lowest bit set and goes through
 * updateChangedFlags.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl

internal class SheetLambda(
    val title: String,
    val subtitle: String,
    val onDismiss: () -> Unit,
    val content: ComposableLambdaImpl,
    val flags: Int
) : Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    Sheet(title, subtitle, onDismiss, content, p1 as ComposerImpl,AnchoredGroupPath.updateChangedFlags(flags or 1))
  }
}
