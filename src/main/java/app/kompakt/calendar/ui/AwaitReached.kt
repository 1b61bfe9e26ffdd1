/*
 * Suspends until the scroll's maximum value, observed through snapshots, reaches at least target
 * minus two.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.first

suspend fun awaitReached(scroll: ScrollState, target: Int) =
    snapshotFlow { scroll.maxValue }.first { reachedTarget(it, target) }
