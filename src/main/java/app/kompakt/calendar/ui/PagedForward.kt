package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState

internal suspend fun pagedForward(onUserPage: () -> Unit, history: ArrayDeque<Pair<Int, Int>>, listState: LazyListState, landed: MutableState<Pair<Int, Int>>, sizes: Map<Int, Int>, extra: ParcelableSnapshotMutableIntState) {
    onUserPage()
    // The user scrolled away from where we landed, so the old history no longer applies.
    if (here(listState) != landed.value) history.clear()
    // Taken after the possible clear, so the step pushed below starts a fresh history when needed.
    val from = here(listState)
    forwardPage(listState, sizes, extra)
    // Nothing is pushed when the forward page did not move, so a later back never replays an empty
    // step.
    if (here(listState) != from) {
        history.addLast(from)
        landed.value = here(listState)
    }
}
