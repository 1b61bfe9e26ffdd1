/*
 * Turns a case number into one navigation action on the captured Nav when invoked with no
 * arguments. Ids 1 and 2 open PickPlace, 3 opens PickRepeat and 15 opens PickReminderOther. Every
 * other id in 0..28 calls back, and any id outside that range opens GoogleHelp. Both fields are
 * read-only, so one instance performs the same action on every call.
 */
package app.kompakt.calendar.ui

// Navigation action chosen by caseId: go back or open a screen.
class MoreLambda1(
    val nav: Nav,
    val caseId: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (caseId) {
            0 -> nav.back()
            1 -> nav.open(Screen.PickPlace)
            2 -> nav.open(Screen.PickPlace)
            3 -> nav.open(Screen.PickRepeat)
            4 -> nav.back()
            5 -> nav.back()
            6 -> nav.back()
            7 -> nav.back()
            8 -> nav.back()
            9 -> nav.back()
            10 -> nav.back()
            11 -> nav.back()
            12 -> nav.back()
            13 -> nav.back()
            14 -> nav.back()
            15 -> nav.open(Screen.PickReminderOther)
            16 -> nav.back()
            17 -> nav.back()
            18 -> nav.back()
            19 -> nav.back()
            20 -> nav.back()
            21 -> nav.back()
            22 -> nav.back()
            23 -> nav.back()
            24 -> nav.back()
            25 -> nav.back()
            26 -> nav.back()
            27 -> nav.back()
            28 -> nav.back()
            else -> nav.open(Screen.GoogleHelp)
        }
    }
}
