package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.collections.ArrayDeque

/** Scrolls to the row before [h], snaps a whole top row and records where it landed. */
internal suspend fun settleAtRow(
    state: LazyListState,
    h: Int,
    history: ArrayDeque<JournalDest>,
    edgePad: Float,
    rowLead: MutableIntState,
    landed: MutableState<Pair<Int, Int>?>
) {
    // Clamped so that h = 0 scrolls to item 0, not -1.
    state.scrollToItem(maxOf(0, h - 1))
    wholeTopRow(state, edgePad, rowLead)
    // History is cleared only after the snap has finished.
    history.clear()
    landed.value = here(state)
}
