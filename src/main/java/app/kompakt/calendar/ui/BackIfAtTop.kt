/*
 * Triggers back navigation through turn once the last visible item ends at or above the viewport
 * start while backward scrolling remains possible.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun backIfAtTop(
    state: LazyListState,
    onUserPage: () -> Unit,
    history: ArrayDeque<JournalDest>,
    landed: MutableState<Pair<Int, Int>?>,
    pageJob: Array<Job?>,
    scope: CoroutineScope
) {
    // Waits one frame so layoutInfo reflects the latest layout.
    withFrameNanos { }
    // step back once the last visible item has scrolled above the viewport top
    val vp = state.layoutInfo
    val last = vp.visibleItemsInfo.lastOrNull() ?: return
    // Example: offset -300, size 299 ends at -1, under start 0 plus 1.
    if (state.canScrollBackward &&
        last.offset + last.size <= vp.viewportStartOffset + 1
    ) {
        turn(pageJob, scope) {
            back(onUserPage, history, state, landed)
        }
    }
}
