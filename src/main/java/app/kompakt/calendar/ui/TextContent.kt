/*
 * Renders one stored string with a composable chosen by classId, giving it the composer and flags
 * built from changed with its lowest bit set.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer

class TextContent(
    private val changed: Int,
    private val classId: Int,
    private val text: String,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        ignored: Int,
    ) {
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
        // Only ids 0 and 1 are matched, so every other id renders a StatusLine.
        when (classId) {
            0 -> {
                KeyLabel(text, composer, updateChangedFlags)
            }

            1 -> {
                Heading(text, composer, updateChangedFlags)
            }

            else -> {
                StatusLine(text, composer, updateChangedFlags)
            }
        }
    }
}
