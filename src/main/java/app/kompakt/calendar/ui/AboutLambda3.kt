/*
 * Runs one of three composables with a single callback, chosen by classId: 0 the coffee screen, 1
 * AskPlaces, and any other value HiddenRowGuard.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

class AboutLambda3(
    @JvmField val changed: Int,
    @JvmField val classId: Int,
    @JvmField val action: () -> Unit,
) : (ComposerImpl, Int) -> Unit {

    override fun invoke(
        p1: ComposerImpl,
        p2: Int,
    ) {
        // Flags start from the stored changed value with bit 0 set, not from p2.
        val xFlag = changed or 0b1
        val flags = AnchoredGroupPath.updateChangedFlags(xFlag)

        when (classId) {
            0 -> {
                Doc.CoffeeScreen(action, p1, flags)
            }

            1 -> {
                AskPlaces(action, p1, flags)
            }

            else -> {
                HiddenRowGuard(action, p1, flags)
            }
        }
    }
}
