/*
 * Draws one radio row whose label, selection and click action come from either the birthday
 * reminder or the week start setting. The two public constructors fix the private `id`, and the
 * untyped `scope` and `ctx` slots are cast back to their real types by the matching branch in
 * invoke.
 */
package app.kompakt.calendar.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.kompakt.calendar.R
import app.kompakt.calendar.store.Settings
import kotlinx.coroutines.CoroutineScope

// A radio row choosing either the birthday reminder or the first day of the week.
internal class BirthdayReminderRow private constructor(
    private val id      : Int,
    private val days    : Int,
    private val scope   : Any?,
    private val ctx     : Any?,
    private val settings: State<Settings>,
) {

    constructor(days: Int, scope: CoroutineScope, ctx: Context, settings: State<Settings>) :
        this(0, days, scope, ctx, settings)

    /**
     * Here the label is kept in `scope` and the navigator in `ctx`, with id 1.
     */
    constructor(label: String, days: Int, nav: Nav, settings: State<Settings>) :
        this(1, days, label, nav, settings)

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        when (id) {
            0 -> {
                // A negative day count shows the none label.
                val label = if (days < 0) stringResource(R.string.none) else Doc.reminderWords(days, true)
                val selected = settings.value.birthdayReminder == days
                val coroutineScope = scope as CoroutineScope
                val context = ctx as Context
                // remember keeps one callback across recompositions and builds a new one only when
                // days, scope or context change.
                val onClick = remember(days, coroutineScope, context) {
                    BirthdayRefreshLambda(days, coroutineScope, context)
                }
                RadioRow(label, selected, onClick)
            }
            else -> {
                // Selected when the stored week start equals this row's value.
                val selected = settings.value.weekStart == days
                val nav = ctx as Nav
                val onClick = remember(days, nav) {
                    SelectOrBackAction(days, 1, nav)
                }
                RadioRow(scope as String, selected, onClick)
            }
        }
    }
}
