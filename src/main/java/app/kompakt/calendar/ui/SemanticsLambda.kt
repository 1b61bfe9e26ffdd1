/*
 * Returns one of several small callbacks chosen by classId: no-ops, heading markers, item keys and
 * labels, a settings reset, and preference updates built with PartsLambda.
 */
package app.kompakt.calendar.ui

import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.heading

import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Settings

import okio.Okio

fun SemanticsLambda(classId: Int): Function1<Any?, Any?> {
    return object : Function1<Any?, Any?> {
        override fun invoke(p1: Any?): Any? {
            when (classId) {
                0, 1 -> return Unit
                2, 3 -> {
                    val config = p1 as SemanticsConfiguration
                    config.heading()
                }
                // Item key of a town row
                4 -> return "town" + (p1 as Int)
                5 -> return (p1 as Cal).name
                // Clears the home town and sets both coordinates to NaN, keeping every other
                // setting.
                6 -> return (p1 as Settings).copy(town = "", latitude = Double.NaN, longitude = Double.NaN)
                // Cases 7 to 11 pass the boolean argument to the preference update under
                // PartsLambda ids 3 to 7.
                7 -> Okio.getPrefs().update(PartsLambda(3, p1 as Boolean))
                8 -> Okio.getPrefs().update(PartsLambda(4, p1 as Boolean))
                9 -> Okio.getPrefs().update(PartsLambda(5, p1 as Boolean))
                10 -> Okio.getPrefs().update(PartsLambda(6, p1 as Boolean))
                11 -> Okio.getPrefs().update(PartsLambda(7, p1 as Boolean))
            }
            return Unit
        }
    }
}
