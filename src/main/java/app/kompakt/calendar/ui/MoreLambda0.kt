/*
 * Holds a navigation object, a changed-flags integer and a case number, and when invoked with a
 * composer it runs one composable from a fixed table keyed by that number. Every branch passes the
 * same nav and the same derived flags, so the case number alone decides which screen is drawn. The
 * class has the shape of a two-argument function, so it can be stored and invoked later as an
 * ordinary function value.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import app.kompakt.calendar.App
import app.kompakt.calendar.Screens

// Recomposes one screen, chosen by caseId, with the given nav and changed flags.
class MoreLambda0(
    val nav: Nav,
    val changed: Int,
    val caseId: Int,
) : Function2<Any?, Any?, Unit> {
    /**
     * Only p1 is read, and each branch casts it to Composer, so a null or non-Composer first
     * argument throws ClassCastException before any screen runs.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        // Ids 0 to 28 map to named screens, and any other value, negative ones included, falls
        // through to WeekStartScreen. Several ids lead to the same composable: 11 and 12 both call
        // PickCalendarScreen, and 21 and 22 both call ImportScreen. Editing one id of such a pair
        // does not change the other.
        when (caseId) {
            0 -> {
                val composer = p1 as Composer
                // The stored changed value gets its lowest bit set before updateChangedFlags from
                // the Compose runtime rewrites it. For example, changed = 6 becomes 6 or 1 = 7
                // before that call. Every branch derives its flags this same way.
                PickReminderScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            1 -> {
                val composer = p1 as Composer
                // Case 1 calls App and case 2 calls Screens, the two composables imported from the
                // app package rather than from this ui package.
                App(nav, composer, updateChangedFlags(changed or 0x1))
            }
            2 -> {
                val composer = p1 as Composer
                Screens(nav, composer, updateChangedFlags(changed or 0x1))
            }
            3 -> {
                val composer = p1 as Composer
                AboutScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            4 -> {
                val composer = p1 as Composer
                SearchScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            5 -> {
                val composer = p1 as Composer
                MonthsScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            6 -> {
                val composer = p1 as Composer
                MonthScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            7 -> {
                val composer = p1 as Composer
                UpcomingScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            8 -> {
                val composer = p1 as Composer
                PickPlaceScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            9 -> {
                val composer = p1 as Composer
                EditScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            10 -> {
                val composer = p1 as Composer
                TypingHelpScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            11 -> {
                val composer = p1 as Composer
                PickCalendarScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            12 -> {
                val composer = p1 as Composer
                PickCalendarScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            13 -> {
                val composer = p1 as Composer
                EditNotesScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            14 -> {
                val composer = p1 as Composer
                EditNotesScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            15 -> {
                val composer = p1 as Composer
                PickRepeatScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            16 -> {
                val composer = p1 as Composer
                PickRepeatScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            17 -> {
                val composer = p1 as Composer
                PickTimeScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            18 -> {
                val composer = p1 as Composer
                PickTimeScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            19 -> {
                val composer = p1 as Composer
                PickPlaceScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            20 -> {
                val composer = p1 as Composer
                EditScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            21 -> {
                val composer = p1 as Composer
                ImportScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            22 -> {
                val composer = p1 as Composer
                ImportScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            23 -> {
                val composer = p1 as Composer
                BirthdaysScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            24 -> {
                val composer = p1 as Composer
                PickReminderScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            25 -> {
                val composer = p1 as Composer
                PickReminderOtherScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            26 -> {
                val composer = p1 as Composer
                PickReminderOtherScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            27 -> {
                val composer = p1 as Composer
                SettingsScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            28 -> {
                val composer = p1 as Composer
                AddAccountScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
            else -> {
                val composer = p1 as Composer
                // This is the fallback for any id outside 0..28, so an out-of-range id still draws
                // a screen instead of failing.
                WeekStartScreen(nav, composer, updateChangedFlags(changed or 0x1))
            }
        }
    }

}
