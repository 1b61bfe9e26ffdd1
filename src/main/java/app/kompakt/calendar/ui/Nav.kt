package app.kompakt.calendar.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.kompakt.calendar.model.FileEvents
import java.time.LocalDate

/**
 * The screen backstack plus the state the screens share: the last reported outcome,
 * the current edit, the parsed event file and the selected day.
 */
@Stable
class Nav {
    /**
     * The stack starts at Month, and back, home and closeEditing never remove this root.
     */
    val stack = mutableStateListOf<Screen>(Screen.Month)

    /** The outcome last reported to the user. */
    var told by mutableStateOf<Told?>(null)
    /** What the editor is working on, null when it is closed. */
    var editing by mutableStateOf<Editing?>(null)

    /** The last parsed event file, null before anything was parsed. */
    var fileEvents by mutableStateOf<FileEvents?>(null)

    /** The selected day, seeded with today. */
    var day by mutableStateOf(LocalDate.now())


    /** The screen shown now. */
    val top: Screen get() = stack.last()

    /**
     * Opening the screen already on top adds nothing, so a repeated open does not stack a
     * duplicate.
     */
    fun open(s: Screen) { if (top != s) stack.add(s) }
    /**
     * Returns false and leaves the stack alone when only the root is left.
     */
    fun back(): Boolean = stack.size > 1 && run { stack.removeAt(stack.lastIndex); true }
    /** Closes the top screen, then runs [then], which may open another in its place. */
    fun swap(then: Nav.() -> Unit) { back(); then() }
    fun home() { while (stack.size > 1) stack.removeAt(stack.lastIndex) }
    /** Leaves the editor and any chooser that took over, whatever context it came from. */
    fun closeEditing() {
        // Pops only from the top and stops at the first screen that is not the editor, an event or
        // a chooser, or at the root.
        while (stack.size > 1 && (top == Screen.Edit || top is Screen.Event || top in CHOOSERS)) stack.removeAt(stack.lastIndex)
        // Cleared after popping, so editing is null once the editor is closed.
        editing = null
    }

    companion object {
        /** The sub-screens that open over the editor. */
        val CHOOSERS = setOf(
            Screen.PickDay, Screen.PickLastDay, Screen.PickTime, Screen.PickRepeat,
            Screen.PickReminder, Screen.PickReminderOther, Screen.PickCalendar, Screen.PickPlace,
            Screen.EditNotes,
        )
    }
}
