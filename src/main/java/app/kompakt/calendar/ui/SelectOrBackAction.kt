/*
 * A click action whose behaviour is chosen by kind.
 */
package app.kompakt.calendar.ui

import app.kompakt.calendar.CalendarApp

internal class SelectOrBackAction(val value: Int, val kind: Int, val target: Any) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            // kind 0 hands value to target, which must be an (Int) -> Unit callback.
            0 -> (target as (Int) -> Unit).invoke(value)
            else -> {
                // For any other kind, value is stored in prefs through SettingsCopyLambda first,
                // and then target, which must be a Nav, goes back.
                CalendarApp.prefs.update(SettingsCopyLambda(value, 1))
                (target as Nav).back()
            }
        }
    }
}
