/*
 * Replays Tabs with the saved tab list, selected index and selection callback. flags gets its
 * lowest bit set and passes through updateChangedFlags, and p2 is unused.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl

internal class TabsLambda(
    val tabs: List<*>,
    val selected: Int,
    val onSelect: Function1<Int, Unit>,
    val flags: Int
) :  Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    Tabs(tabs, selected, onSelect, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(flags or 1))
  }
}
