/*
 * Turns a fixed integer code into one navigation step, so one callback class serves many rows.
 * Codes 0 through 16 each open a screen, except code 6, which updates settings and then goes back.
 * Any other code opens the typing help screen.
 */
package app.kompakt.calendar.ui

import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.sync.Accounts

internal class AccountsNavAction(val nav: Nav, val classId: Int) : (() -> Unit) {
    override fun invoke() {
        val screenId = this.classId
        val navigator = this.nav
        when (screenId) {
            0 -> navigator.open(Screen.AddAccount)
            1 -> navigator.open(Screen.SignIn(Accounts.Kind.ICloud))
            2 -> navigator.open(Screen.GoogleHelp)
            3 -> navigator.open(Screen.SignIn(Accounts.Kind.CalDav))
            4 -> navigator.open(Screen.AddLink(""))
            5 -> navigator.open(Screen.DefaultCalendar)
            6 -> {
                // The settings update is requested first, then back() closes the screen.
                // RowsSettingsUpdate gets the same code, 6.
                CalendarApp.instance.prefs.update(RowsSettingsUpdate(6))
                navigator.back()
            }
            7 -> navigator.open(Screen.HomeArea)
            8 -> navigator.open(Screen.ReminderChoice(false))
            9 -> navigator.open(Screen.ReminderChoice(true))
            10 -> navigator.open(Screen.Accounts)
            11 -> navigator.open(Screen.About)
            12 -> navigator.open(Screen.Calendars)
            13 -> navigator.open(Screen.Reminders)
            14 -> navigator.open(Screen.WeekStart)
            15 -> navigator.open(Screen.Birthdays)
            16 -> navigator.open(Screen.PlacesSettings)
            else -> navigator.open(Screen.TypingHelp)
        }
    }
}
