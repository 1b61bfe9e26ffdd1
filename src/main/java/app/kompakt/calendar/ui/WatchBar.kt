package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.filterNotNull

/** Tracks whether the bar item is the one shown at the end of the list. */
internal suspend fun watchBar(
    state: LazyListState,
    barKey: Int,
    hasBar: MutableState<Boolean>
) {
    // The key is null while nothing is laid out, and filterNotNull leaves hasBar unchanged until
    // then.
    snapshotFlow { state.layoutInfo.visibleItemsInfo.lastOrNull()?.key }
        .filterNotNull()
        .collect { hasBar.value = it == barKey }
}
