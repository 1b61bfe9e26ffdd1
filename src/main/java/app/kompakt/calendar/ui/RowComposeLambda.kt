package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

// Recomposes a check row (classId 0) or a radio row with the caller's changed flags.
class RowComposeLambda(
    val label: String,
    val checked: Boolean,
    val onClick: () -> Unit,
    val changed: Int,
    val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override operator fun invoke(composer: ComposerImpl, it: Int) {
        when (classId) {
            // The lowest bit of changed forces the row to run again even when its arguments are
            // equal.
            0 -> Doc.CheckRow(label, checked, onClick, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
            else -> RadioRow(label, checked, onClick, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
        }
    }
}
