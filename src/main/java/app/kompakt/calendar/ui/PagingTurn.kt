package app.kompakt.calendar.ui

import kotlinx.coroutines.withTimeoutOrNull

// Runs one paging turn, giving up after 1.5 seconds.
suspend fun turnWithTimeout(block: suspend () -> Unit) {
    // Timeouts end the turn quietly and are not rethrown to the caller.
    withTimeoutOrNull(1500) { block() }
}
