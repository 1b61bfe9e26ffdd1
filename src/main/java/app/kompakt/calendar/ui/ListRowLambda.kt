/*
 * Keeps the ten arguments of one ListRow call so the row can be redrawn later, including the icon
 * composable and both click callbacks. On invoke the first flag word gets its lowest bit set and
 * passes through updateChangedFlags, while flags2 goes through untouched.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl

internal class ListRowLambda(
    val title: String,
    val subtitle: String,
    val icon: Function2<Composer?, Int, Unit>,
    val selected: Boolean,
    val detail: String,
    val enabled: Boolean,
    val label: String,
    val tag: String,
    val onClick: () -> Unit,
    val onLongClick: () -> Unit,
    val flags: Int,
    val flags2: Int
) : Function2<Composer?, Int, Unit> {
  override fun invoke(p1: Composer?, p2: Int) {
    ListRow(title, subtitle, icon, selected, detail, enabled, label, tag, onClick, onLongClick, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(flags or 1),flags2)
  }
}
