/*
 * Renders one of three composables from one stored target, chosen by classId. Id 0 draws a QR code
 * and id 1 a chevron, both using target as their Modifier. Any other value draws target as a
 * document block.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

class AboutLambda8(
    @JvmField val changed: Int,
    @JvmField val classId: Int,
    @JvmField val target: Any,
) : (ComposerImpl, Int) -> Unit {

    override fun invoke(
        p1: ComposerImpl,
        p2: Int,
    ) {
        val xFlag = changed or 0b1
        val flags = AnchoredGroupPath.updateChangedFlags(xFlag)

        when (classId) {
            0 -> {
                Doc.QrCode(target as Modifier, p1, flags)
            }

            1 -> {
                Chevron(target as Modifier, p1, flags)
            }

            else -> {
                Doc.DocBlock(target as Doc.Block, p1, flags)
            }
        }
    }
}
