/*
 * Works out where the scroll bar of a plain scrolling paged column sits, or returns null when no
 * bar applies. Entries from sizes and breaks.extra are pooled as (start, size) pairs and split
 * into pages by pageStarts for the viewport height. pagePlace then places the current scroll among
 * those pages.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState

private class BarPlaceLookup(
    private val scrollState: ScrollState,
    private val hasItems: Boolean,
    private val sizes: HashMap<Int, Pair<Int, Int>>,
    private val breaks: PageBreaks,
    private val offsetState: ParcelableSnapshotMutableIntState,
    private val headings: HashSet<Int>,
    private val barState: ParcelableSnapshotMutableIntState,
) : () -> BarPlace? {
    override fun invoke(): BarPlace? {
        // Read only so that changes to it are observed.
        offsetState.intValue
        val state = scrollState
        val viewport = state.viewportSize
        var place: BarPlace? = null
        if (!hasItems) {
            place = null
        } else {
            val list =
                sizes.values.toList() +
                    breaks.extra.values.flatten()
            // The result is null when the viewport is unmeasured, nothing can scroll, or no sizes
            // are known.
            if (viewport <= 0 || state._maxValueState.intValue <= 0 || sizes.isEmpty()) {
                place = null
            } else {
                val headingSizes = sizes.filterKeys { headings.contains(it) }
                val headingStarts = HashSet<Int>()
                for (pair in headingSizes.values) {
                    headingStarts.add(pair.component1())
                }
                val starts = pageStarts(list, viewport, headingStarts)
                place =
                    if (starts.size <= 1) {
                        null
                    } else {
                        val scroll = state.value
                        val pair = pagePlace(starts, scroll)
                        BarPlace(
                            pair.component1().toFloat(),
                            pair.component2().toFloat(),
                            scroll > 0,
                            (!list.any { it.first + it.second > scroll + viewport + 1 } &&
                                (barState.intValue != 0 || scroll >= state._maxValueState.intValue)).not(),
                        )
                    }
            }
        }

        return place
    }
}
