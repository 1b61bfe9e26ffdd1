package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/** Waits until the probe reports the row to restore, then snaps to a whole top row. */
internal suspend fun restoreTopRow(
    state: LazyListState,
    edgePad: Float,
    rowLead: MutableIntState
) {
    // Suspends until a probe reports item 2 with row below -0.2; earlier results are skipped.
    snapshotFlow { probe(state) }.first { it.item == 2 && it.row < -0.2f }
    wholeTopRow(state, edgePad, rowLead)
}
