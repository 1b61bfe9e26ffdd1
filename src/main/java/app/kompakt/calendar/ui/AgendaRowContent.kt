/*
 * Holds the arguments of one AgendaRow call so the call can run later as a function of a Composer
 * and an Int. Each call passes the stored values and the given composer. The Int argument is
 * ignored, and the flags are taken from the stored changed mask instead.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
import app.kompakt.calendar.store.Occurrence
import java.time.LocalDate

class AgendaRowContent(
    private val occurrence: Occurrence,
    private val date: LocalDate?,
    private val selected: Boolean,
    private val padding: Dp,
    private val onClick: (() -> Unit)?,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        ignored: Int,
    ) {
        // The lowest bit is set on a copy before updateChangedFlags, so the stored changed value
        // is the same on every call.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
        AgendaRow(
            occurrence,
            date,
            selected,
            padding,
            onClick,
            composer,
            updateChangedFlags,
        )
    }
}
