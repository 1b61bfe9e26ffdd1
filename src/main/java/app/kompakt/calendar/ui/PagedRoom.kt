/*
 * Suspends until the list viewport is at least px minus two tall, returning that height.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

internal suspend fun pagedRoom(state: LazyListState, px: Int): Int =
    snapshotFlow { state.layoutInfo.viewportSize.height }.first { it >= px - 2 }
