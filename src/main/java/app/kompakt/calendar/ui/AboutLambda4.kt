/*
 * Maps classId to one navigation step on the shared Nav. That step either goes back, opens a fixed
 * screen, or clears nav.told.
 */
package app.kompakt.calendar.ui

class AboutLambda4(
    @JvmField val nav: Nav,
    @JvmField val classId: Int,
) : () -> Unit {

    override fun invoke() {
        when (classId) {
            // Going back is skipped while the edit screen is on top.
            1 -> if (nav.top != Screen.Edit) nav.back()
            0,
            2,
            3,
            5,
            6,
            9,
            16,
            17,
            18,
            19,
            20,
            21,
            22,
            23,
            -> nav.back()
            4 -> nav.open(Screen.Coffee)
            7 -> nav.open(Screen.Months)
            // Ids 8 and 10 only clear told and leave the screen stack as it is.
            8,
            10,
            -> nav.told = null
            11 -> nav.open(Screen.Upcoming)
            12 -> nav.open(Screen.Settings)
            13 -> nav.open(Screen.AddAccount)
            14 -> nav.open(Screen.Search)
            15 -> nav.open(Screen.TypingHelp)
            24 -> nav.open(Screen.PickDay)
            25 -> nav.open(Screen.PickReminder)
            26 -> nav.open(Screen.EditNotes)
            27 -> nav.open(Screen.PickLastDay)
            // Every id not listed, such as 29 or any negative id, falls through to the final
            // branch and opens the calendar picker.
            28 -> nav.open(Screen.PickTime)
            else -> nav.open(Screen.PickCalendar)
        }
    }
}
