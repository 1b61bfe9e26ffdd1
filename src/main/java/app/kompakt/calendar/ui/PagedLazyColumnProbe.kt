package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListState

// Reads one layout value picked by classId: the visible item count, whether the
// list can scroll at all (null while it has no items), or the trailing padding.
class PagedLazyColumnProbe(private val state: LazyListState, private val classId: Int) :
    () -> Any? {
    override fun invoke(): Any? =
        when (classId) {
            0 -> state.layoutInfo.visibleItemsInfo.size
            1 ->
                when {
                    // Null keeps an empty list apart from one whose items fit without scrolling.
                    state.layoutInfo.totalItemsCount == 0 -> null
                    else -> state.canScrollForward || state.canScrollBackward
                }
            else -> state.layoutInfo.afterContentPadding
        }
}
