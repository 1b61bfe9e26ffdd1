package app.kompakt.calendar.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.runtime.MutableIntState

import kotlin.Pair
import kotlin.collections.ArrayDeque

import kotlinx.coroutines.withTimeoutOrNull

// Turns one page forward to the next start. When that start lies beyond the
// scrollable range, extra space is requested and its layout awaited for up to
// a second. The starting position is recorded so a back turn can return to it.
suspend fun scrollForward(
    scroll: ScrollState,
    history: ArrayDeque<Int>,
    landed: MutableIntState,
    tops: HashMap<Int, Pair<Int, Int>>,
    breaks: PageBreaks,
    headings: HashSet<Int>,
    extra: MutableIntState,
) {
    val bar = scroll.value
    // Being moved since the last landing invalidates the back history.
    if (bar != landed.intValue) {
        history.clear()
    }
    val anchor = scroll.value
    // With no next start, nothing scrolls and landed stays unchanged.
    val target = nextStart(scroll, tops, breaks, headings)?.first ?: return
    if (target > scroll.maxValue) {
        // For example, maxValue 800 and target 950 adds 152 to extra.
        extra.intValue += target - scroll.maxValue + 2
        // On timeout it still scrolls, and ScrollState clamps the move to maxValue.
        withTimeoutOrNull(1000) { awaitReached(scroll, target) }
    }
    scroll.scrollBy((target - scroll.value).toFloat())
    // A turn that did not move records nothing, so no back step is wasted.
    if (scroll.value != anchor) history.addLast(anchor)
    landed.intValue = scroll.value
}
