/*
 * Once settled, tracks place while the viewport exceeds the scroll range and sets hasBar to
 * whether it equals barKey.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.filterNotNull

suspend fun settleScrollBar(
    settled: Boolean,
    scroll: ScrollState,
    place: State<Int>,
    barKey: Int,
    hasBar: MutableState<Boolean>,
) {
    if (!settled) return
    // Null while viewport size is at most maxValue, so hasBar keeps its value then.
    snapshotFlow { if (scroll.viewportSize > scroll.maxValue) place.value else null }
        .filterNotNull()
        .collect { hasBar.value = it == barKey }
}
