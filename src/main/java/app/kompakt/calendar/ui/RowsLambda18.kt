/*
 * Repeats a Key call with the captured label, state and click handler passed back unchanged.
 * changed is ORed with 1 and passed through updateChangedFlags, and the flags given to invoke are
 * not used.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

class RowsLambda18(
    val label: String,
    val selected: Boolean,
    val modifier: Modifier,
    val sub: String,
    val enabled: Boolean,
    val index: Int,
    val onClick: () -> Unit,
    val changed: Int,
    val defaults: Int
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        Key(
            label, selected, modifier, sub, enabled, index, onClick,
            composer, updateChangedFlags(changed or 1), defaults
        )
    }
}
