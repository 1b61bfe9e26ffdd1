package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun pagedBack(
    onUserPage: () -> Unit,
    history: ArrayDeque<Pair<Int, Int>>,
    listState: LazyListState,
    landed: MutableState<Pair<Int, Int>>,
) {
    onUserPage()
    // Still on the page we last landed on: step back through the recorded history.
    if (here(listState) == landed.value && history.isNotEmpty()) {
        val (i, o) = history.removeLast()
        listState.scrollToItem(i, o)
        // Recording where we now stand lets the next back step tell whether the user moved in
        // between.
        landed.value = here(listState)
    } else {
        // The user moved or no history is left, so the recorded steps are dropped and we page back
        // plainly.
        history.clear()
        backPage(listState)
        landed.value = here(listState)
    }
}
