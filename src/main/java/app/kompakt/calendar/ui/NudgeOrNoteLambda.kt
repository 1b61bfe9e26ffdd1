/*
 * Keeps the arguments of one of two composable calls in shared untyped fields so that call can be
 * replayed on recomposition. The constructor that is used fixes classId, and invoke casts the
 * fields back according to that id.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import java.time.LocalTime

// Recomposes either a minute nudge (classId 0) or a note with the caller's changed flags.
class NudgeOrNoteLambda : Function2<ComposerImpl, Int, Unit> {
    val classId: Int
    /**
     * When classId is 1, primary and secondary hold the label and modifier. When it is 0, they
     * hold the time and the change callback. The casts in invoke depend on this pairing.
     */
    val primary: Any
    val secondary: Any
    val flag: Boolean
    val changed: Int

    constructor(label: String, modifier: Modifier, flag: Boolean, changed: Int) {
        classId = 1
        primary = label
        secondary = modifier
        this.flag = flag
        this.changed = changed
    }

    constructor(time: LocalTime, flag: Boolean, onChange: (LocalTime) -> Unit, changed: Int) {
        classId = 0
        primary = time
        this.flag = flag
        secondary = onChange
        this.changed = changed
    }

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(composer: ComposerImpl, it: Int) {
        when (classId) {
            // The callback is cast without a runtime check on its parameter type.
            0 -> Doc.MinuteNudge(primary as LocalTime, flag, secondary as (LocalTime) -> Unit, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
            else -> Note(primary as String, secondary as Modifier, flag, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
        }
    }
}
