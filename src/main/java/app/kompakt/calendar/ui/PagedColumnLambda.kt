/*
 * Builds the custom reminder page as keyed items in a PagedScope. Each row's content lambda is
 * wrapped in a ComposableLambdaImpl with a fixed key.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.internal.ComposableLambdaImpl

// Rows of the custom reminder screen; the unit row is left out when hideUnit is set.
class PagedColumnLambda(
    val hideUnit: Boolean,
    val count: Int,
    val numberState: ParcelableSnapshotMutableIntState,
    val unitState: ParcelableSnapshotMutableIntState,
    val offset: Int,
    val compact: Boolean,
    val editing: Editing?,
    val nav: Nav,
) : Function1<PagedScope, Unit> {
    override fun invoke(scope: PagedScope) {

        // The number row gets count together with numberState.
        scope.item("n", false, ComposableLambdaImpl(-2068381356, TypingHelpLambda(count, numberState), true))

        if (!hideUnit) {
            // The unit row is given numberState as well as unitState.
            scope.item("unit", false, ComposableLambdaImpl(274573743, AboutLambda(3, numberState, unitState), true))
        }

        // The last row gets offset, hideUnit and the navigation values but neither int state.
        scope.item("said", false, ComposableLambdaImpl(1191961995, PickReminderOtherLambda(offset, hideUnit, compact, editing, nav), true))
    }
}
