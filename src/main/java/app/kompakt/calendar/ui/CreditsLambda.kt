/*
 * Replays Credits, which takes the flags before the composer. The saved flags get their lowest bit
 * set before updateChangedFlags, and p2 is ignored.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl

internal class CreditsLambda(val flags: Int) : Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    Credits(AnchoredGroupPath.updateChangedFlags(flags or 1), p1 as ComposerImpl)
  }
}
