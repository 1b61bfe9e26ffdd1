/*
 * Replays one DayHeading call with its stored title, size, optional detail and click handler. It
 * passes the given composer and builds the flags from the stored changed mask with its lowest bit
 * set. The incoming Int is unused.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp

class DayHeadingContent(
    private val title: String,
    private val size: Dp,
    private val detail: String?,
    private val onClick: (() -> Unit)?,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        ignored: Int,
    ) {
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
        DayHeading(
            title,
            size,
            detail,
            onClick,
            composer,
            updateChangedFlags,
        )
    }
}
