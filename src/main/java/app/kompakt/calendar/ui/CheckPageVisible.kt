package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/** Quiet period after each touch: if the page is still not visible, scroll back to it. */
internal suspend fun checkPageVisible(
    token: Int,
    state: LazyListState,
    pageJob: Array<Job?>,
    h: Int,
    history: ArrayDeque<JournalDest>,
    edgePad: Float,
    rowLead: MutableIntState,
    landed: MutableState<Pair<Int, Int>?>,
    scope: CoroutineScope
) {
    // This delay is cancelled by each new touch, so the check runs only after 5 s without touches.
    delay(5000)
    // count the page only when it lies fully inside the viewport (one pixel slack)
    val vp = state.layoutInfo
    // A page that is not among the visible items counts as not visible.
    val page = vp.visibleItemsInfo.firstOrNull { it.index == h }
    val visible =
        page != null && page.offset >= vp.viewportStartOffset - 1 &&
            page.offset + page.size <= vp.viewportEndOffset + 1
    if (visible) return
    // Any running page job is cancelled before the scroll back starts.
    pageJob[0]?.cancel()
    turn(pageJob, scope) {
        settleAtRow(state, h, history, edgePad, rowLead, landed)
    }
}
