/*
 * Acts as a restart block that replays one screen call with the nav and compact values captured at
 * construction. The composer's own int argument is ignored.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

// Recomposes the screen chosen by classId with the caller's changed flags.
class NavComposeLambda(
    val changed: Int,
    val classId: Int,
    val nav: Nav,
    val compact: Boolean,
) : Function2<ComposerImpl, Int, Unit> {
    override operator fun invoke(composer: ComposerImpl, it: Int) {
        // classId 1 and 2 both lead to PickDayScreen, and any value other than 0, 1 or 2 gives the
        // reminder choice screen.
        when (classId) {
            // The stored flags get their lowest bit set before they pass through
            // updateChangedFlags.
            0 -> Doc.UpcomingTabs(nav, compact, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
            1 -> PickDayScreen(nav, compact, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
            2 -> PickDayScreen(nav, compact, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
            else -> Doc.ReminderChoiceScreen(nav, compact, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
        }
    }
}
