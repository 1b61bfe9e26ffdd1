/*
 * Stores the arguments of one SwitchRow call and replays them with the given composer. Only the
 * changed mask is adjusted; flags is passed through as the last argument unchanged. The incoming
 * Int is ignored.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer

class SwitchRowContent(
    private val title: String,
    private val checked: Boolean,
    private val subtitle: String?,
    private val onChange: (Boolean) -> Unit,
    private val changed: Int,
    private val flags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        ignored: Int,
    ) {
        // The lowest bit of changed is set before updateChangedFlags, leaving the stored value
        // untouched.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
        SwitchRow(
            title,
            checked,
            subtitle,
            onChange,
            composer,
            updateChangedFlags,
            flags,
        )
    }
}
