/*
 * Calls one of three composable screens, picked by classId, and casts subject and argument to that
 * screen's parameter types. Id 0 shows a document screen, 1 shows WhichPlace, and any other value
 * shows the week screen.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import java.time.LocalDate

class AboutLambda1(
    @JvmField val changed: Int,
    @JvmField val classId: Int,
    @JvmField val subject: Any,
    @JvmField val argument: Any,
) : (ComposerImpl, Int) -> Unit {

    override fun invoke(
        p1: ComposerImpl,
        p2: Int,
    ) {
        // Forces bit 0 on, so changed 6 becomes 7 before it is adjusted; the incoming p2 is not
        // read.
        val xFlag = changed or 0b1
        val flags = AnchoredGroupPath.updateChangedFlags(xFlag)

        when (classId) {
            0 -> {
                Doc.DocumentScreen(subject as Document, argument as () -> Unit, p1, flags)
            }

            1 -> {
                WhichPlace(subject as Editing, argument as () -> Unit, p1, flags)
            }

            else -> {
                Doc.WeekScreen(subject as Nav, argument as LocalDate, p1, flags)
            }
        }
    }
}
