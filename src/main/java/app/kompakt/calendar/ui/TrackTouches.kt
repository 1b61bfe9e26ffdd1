/*
 * Reruns the home page visibility check whenever the touch counter changes, forwarding the list,
 * job slot, history and landing state unchanged.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

/** Restarts the visibility check after each touch, when there is a home page. */
internal suspend fun trackTouches(
    home: Int?,
    touches: MutableStateFlow<Int>,
    state: LazyListState,
    pageJob: Array<Job?>,
    history: ArrayDeque<JournalDest>,
    edgePad: Float,
    rowLead: MutableIntState,
    landed: MutableState<Pair<Int, Int>?>,
    scope: CoroutineScope
) {
    // Without a home page, no touches are collected and no check runs.
    if (home == null) return
    // Each new count cancels the running check, including its wait.
    touches.collectLatest {
        checkPageVisible(it, state, pageJob, home, history, edgePad, rowLead, landed, scope)
    }
}
