/*
 * Holds the arguments for one screen composable, picked by classId, so that it can be called again
 * later with the stored nav and s.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

// Restarts one of the link and account screens when it recomposes.
class ScreenLambda(
    private val nav: Nav,
    private val s: String,
    private val changed: Int,
    private val classId: Int,
) : Function2<Any?, Any?, Any> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        val composer = p1 as ComposerImpl
        // The second argument is only checked to be an Int and is not used further.
        p2 as Int
        when (classId) {
            // Each branch passes changed with its lowest bit set through updateChangedFlags. Ids 1
            // and 2 both reach LinkScreen, and 3 or any other id reaches AccountScreen.
            0 -> app.kompakt.calendar.ui.AddLinkScreen(
                nav,
                s, composer, updateChangedFlags(changed or 1)
            )
            1 -> app.kompakt.calendar.ui.LinkScreen(
                nav,
                s, composer, updateChangedFlags(changed or 1)
            )
            2 -> app.kompakt.calendar.ui.LinkScreen(
                nav,
                s, composer, updateChangedFlags(changed or 1)
            )
            3 -> app.kompakt.calendar.ui.AccountScreen(
                nav,
                s, composer, updateChangedFlags(changed or 1)
            )
            else -> app.kompakt.calendar.ui.AccountScreen(
                nav,
                s, composer, updateChangedFlags(changed or 1)
            )
        }
        return Unit
    }
}
