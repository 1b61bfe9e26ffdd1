package app.kompakt.calendar.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.runtime.MutableIntState

import kotlin.Pair
import kotlin.collections.ArrayDeque

// Turns one page back: while still where the last forward turn landed, returns
// to the recorded position; otherwise lands on the top of the lowest short span
// that crosses the new top edge, else nine tenths of a viewport up.
suspend fun scrollBack(
    scroll: ScrollState,
    history: ArrayDeque<Int>,
    tops: HashMap<Int, Pair<Int, Int>>,
    breaks: PageBreaks,
    landed: MutableIntState,
) {
    val viewport = scroll.viewportSize
    val bar = scroll.value
    // History is only trusted while the position is unchanged since the last turn landed.
    if (bar == landed.intValue && history.isNotEmpty()) {
        scroll.scrollBy((history.removeLast() - scroll.value).toFloat())
        landed.intValue = scroll.value
        return
    }
    // Any other position makes the recorded forward turns stale.
    history.clear()
    val limit = scroll.value - viewport
    // Less than one viewport remains above, so the turn goes to the very top.
    if (limit <= 0) {
        scroll.scrollBy(-scroll.value.toFloat())
        return
    }
    // Spans are (top, height); only those no taller than half a viewport that
    // straddle the new top edge count, and the lowest-starting one wins.
    val targets = (tops.values + breaks.extra.values.flatten())
        .filter { it.second <= viewport / 2 && it.first < limit && limit < it.first + it.second }
        .maxByOrNull { it.first }
    // For example, with value 2000 and viewport 1000, limit is 1000 and the fallback lands at
    // 1100.
    val target = targets?.first ?: maxOf(0, scroll.value - viewport * 9 / 10)
    scroll.scrollBy((target - scroll.value).toFloat())
    landed.intValue = scroll.value
}
