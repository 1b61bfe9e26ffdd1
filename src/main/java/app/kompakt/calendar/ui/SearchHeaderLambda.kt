/*
 * Replays SearchHeader with the saved query, change and close callbacks, hint and focus flag.
 * flags gets its lowest bit set and passes through updateChangedFlags, while flags2 is passed as
 * is.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl

internal class SearchHeaderLambda(
    val query: String, val onQueryChange: Function1<String, Unit>,
    val hint: String,
    val onClose: () -> Unit, val focused: Boolean,
    val flags: Int, val flags2: Int
) : Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    SearchHeader(query, onQueryChange, hint, onClose, focused, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(flags or 1),flags2)
  }
}
