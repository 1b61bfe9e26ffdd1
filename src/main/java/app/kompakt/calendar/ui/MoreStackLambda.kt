package app.kompakt.calendar.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import app.kompakt.calendar.store.Settings
import java.time.LocalDate

// Case 0 swaps the top of the navigation stack for the upcoming list or the
// current week; the other cases fill the rows of two settings pages.
class MoreStackLambda(
    val nav: Nav,
    val state: MutableState<Settings>,
    val classId: Int,
) : Function1<Any?, Unit> {
    /**
     * This constructor always builds case 1, and it takes its arguments in the reverse order.
     */
    constructor(state: MutableState<Settings>, nav: Nav) : this(nav, state, 1)

    override fun invoke(input: Any?) {
        when (classId) {
            0 -> {
                // Any Int other than 0 picks the week, and input that is not an Int throws.
                val next = if (input as Int == 0) Screen.Upcoming else {
                    val today = LocalDate.now()
                    val first = state.value.firstDay()
                    // Back to the first day of the current week.
                    Screen.Week(today.minusDays(((today.dayOfWeek.value - first.value + 7) % 7).toLong()))
                }
                // This replaces the top entry instead of pushing, so going back skips the screen
                // being left. An empty stack has no last index and throws.
                nav.stack[nav.stack.lastIndex] = next
            }
            1 -> {
                val scope = input as PagedScope
                scope.item("look", false, ComposableLambdaImpl(1825622689, SettingsStateItemLambda(state, 2), true))
                scope.item("home", false, ComposableLambdaImpl(1756727256, NavStateItemLambda(nav, state, 1), true))
                scope.item("p1", false, SettingsSingletons.p1Item)
                scope.item("p2", false, SettingsSingletons.p2Item)
            }
            else -> {
                val scope = input as PagedScope
                scope.item("timed", false, ComposableLambdaImpl(1184516893, NavStateItemLambda(nav, state, 2), true))
                scope.item("allday", false, ComposableLambdaImpl(-612112506, NavStateItemLambda(nav, state, 3), true))
                scope.item("alerts", false, ComposableLambdaImpl(-848730331, SettingsStateItemLambda(state, 3), true))
                // Vibration and sound rows only show while alerts are on.
                if (state.value.alerts) {
                    scope.item("buzz", false, ComposableLambdaImpl(-1648623390, SettingsStateItemLambda(state, 4), true))
                    scope.item("sound", false, ComposableLambdaImpl(1377824267, SettingsStateItemLambda(state, 5), true))
                }
                scope.item("note", false, SettingsSingletons.noteItem)
            }
        }
    }
}
