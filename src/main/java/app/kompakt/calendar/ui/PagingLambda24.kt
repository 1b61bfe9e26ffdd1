/*
 * Places the measured child at x 0, top pixels down, within the placement scope.
 */
package app.kompakt.calendar.ui

import androidx.compose.ui.layout.Placeable

class PagingLambda24(val placeable: Placeable, val top: Int) :
    (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(scope) { placeable.place(0, top) }
    }
}
