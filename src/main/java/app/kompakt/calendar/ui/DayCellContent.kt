/*
 * Captures the arguments of one DayCell call and replays them whenever it is invoked with a
 * Composer. The flags value goes through as an ordinary argument. Only changed is adjusted, and
 * the incoming Int is ignored.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import java.time.LocalDate

class DayCellContent(
    private val date: LocalDate,
    private val selected: Boolean,
    private val enabled: Boolean,
    private val flags: Int,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        ignored: Int,
    ) {
        // The lowest bit of changed is set before the mask is passed through updateChangedFlags.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
        DayCell(
            date,
            selected,
            enabled,
            flags,
            modifier,
            onClick,
            composer,
            updateChangedFlags,
        )
    }
}
