/*
 * Starts the page-forward coroutine of a paged column and keeps at most one running at a time.
 * Every classId takes the same path: a PagedColumnForward is built over the shared scroll state,
 * queue, page counters, measured heights, breaks and headings, then wrapped in PagedColumnTurn for
 * launch.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.internal.ContextScope

private class PagedColumnLauncher(
    private val classId: Int,
    private val scrollState: ScrollState,
    private val queue: ArrayDeque<Float>,
    private val page: ParcelableSnapshotMutableIntState,
    private val heights: HashMap<Int, Int>,
    private val breaks: PageBreaks,
    private val headings: HashSet<Int>,
    private val pageOffset: ParcelableSnapshotMutableIntState,
    private val jobs: Array<Job?>,
    private val scope: ContextScope,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> launchForward()
            1 -> launchForward()
            else -> launchForward()
        }
    }

    private fun launchForward() {
        val forward =
            PagedColumnForward(
                scrollState = scrollState,
                queue = queue,
                page = page,
                heights = heights,
                breaks = breaks,
                headings = headings,
                pageOffset = pageOffset,
            )
        // jobs[0] is a single slot shared across launches, and a new job starts only if that slot
        // is empty or its job has finished.
        val job = jobs[0]
        if (job == null || !job.isActive) jobs[0] = scope.launch(block = PagedColumnTurn(forward))
    }
}
