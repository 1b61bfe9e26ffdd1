/*
 * Lists reminder choices as keyed page items: a "none" row first, then one row per minute value,
 * then an "other" row built from nav.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import app.kompakt.calendar.OtherScreenLambda

class ReminderPickerLambda(
    val presets: List<Int>,
    val selected: List<Int>,
    val editing: Editing,
    val state: MutableState<Editing?>,
    val compact: Boolean,
    val label: String,
    val nav: Nav,
) : Function1<PagedScope, Unit> {
    override fun invoke(scope: PagedScope) {

        // Presets first, then any other selected minutes in ascending order.
        val chosenRest = buildList {
            addAll(presets)
            // For example, presets [0, 10, 60] with selected [30, 10, 5] give [0, 10, 60, 5, 30].
            addAll(selected.filterNot { it in presets }.sorted())
        }

        scope.item("none", false, ComposableLambdaImpl(2072325464, ReminderNoneLambda(selected, editing, state, 8), true))

        for (min in chosenRest) {
            // The Int minute itself is the item key, so these keys cannot clash with the string
            // keys "none" and "other".
            scope.item(min, false, ComposableLambdaImpl(-296726474, PickReminderLambda(min, compact, selected, editing, label, state), true))
        }

        scope.item("other", false, ComposableLambdaImpl(-1337834815, OtherScreenLambda(nav, 5), true))
    }
}
