/*
 * Stores the arguments of one PagedColumn call and replays that call when invoked with a Composer,
 * ignoring the passed Int.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

private class PagedColumnContent(
    private val modifier: Modifier,
    private val reverse: Boolean,
    private val fillViewport: Boolean,
    private val enabled: Boolean,
    private val content: (BarPlace) -> Unit,
    private val changed: Int,
    private val changed2: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, unused: Int) {
        // The first flags word gets its low bit set through updateChangedFlags, while changed2
        // passes through as is.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 0x1)

        PagedColumn(modifier, reverse, fillViewport, enabled, content, composer, updateChangedFlags, changed2)
    }
}
