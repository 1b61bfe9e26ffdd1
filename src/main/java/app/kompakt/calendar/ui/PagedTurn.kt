/*
 * Runs a block, cancelling it without error after 1.5 seconds.
 */
package app.kompakt.calendar.ui

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun pagedTurn(block: suspend () -> Unit) {
    withTimeoutOrNull(1500L) { block() }
}
