/*
 * Lets one class replay either of two composables: kind 0 redraws BackSlot with the saved
 * arguments, and any other kind redraws Line. The int passed to invoke is unused.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl

internal class BackSlotOrLineLambda(val target: Any, val flag: Boolean, val flags: Int, val flags2: Int, val kind: Int) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        when (kind) {
            // Here target must be a Function0, while the else branch needs target to be a String.
            // Either way p1 must be a ComposerImpl, or the cast throws.
            0 -> BackSlot(AnchoredGroupPath.updateChangedFlags(flags or 1), flags2, p1 as ComposerImpl, target as Function0<Unit>, flag)
            else -> Line(target as String, flag, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(flags or 1), flags2)
        }
    }
}
