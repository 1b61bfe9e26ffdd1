package app.kompakt.calendar.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.layout.LayoutCoordinates

/** Extra page starts that rows inside a PagedColumn report, and where the column sits. */
class PageBreaks {
    /**
     * Compose tracks reads during composition, so writes trigger recomposition.
     */
    val extra = mutableStateMapOf<Any, List<Pair<Int, Int>>>()
    var coordinates: LayoutCoordinates? = null
}
