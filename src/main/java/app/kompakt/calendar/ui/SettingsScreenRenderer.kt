/*
 * Draws one settings screen inside a composition by passing the stored nav and changed flags to
 * it.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// screen picks which settings screen is recomposed.
class SettingsScreenRenderer(private val nav: Nav, private val changed: Int, private val screen: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, ignored: Int) {
        // Values 0 to 5 pick a screen, and anything else, such as 6 or -1, draws CalendarsScreen.
        // Each branch sets the lowest bit of changed before passing it on, and the Int given to
        // invoke is not used.
        when (screen) {
            0 -> AccountsScreen(nav, composer, updateChangedFlags(changed or 1))
            1 -> PlacesSettingsScreen(nav, composer, updateChangedFlags(changed or 1))
            2 -> GoogleHelpScreen(nav, composer, updateChangedFlags(changed or 1))
            3 -> DefaultCalendarScreen(nav, composer, updateChangedFlags(changed or 1))
            4 -> HomeAreaScreen(nav, composer, updateChangedFlags(changed or 1))
            5 -> RemindersScreen(nav, composer, updateChangedFlags(changed or 1))
            else -> CalendarsScreen(nav, composer, updateChangedFlags(changed or 1))
        }
    }
}
