/*
 * Searches places for the query state's value as read when the task runs. It passes null as the
 * second argument and returns the search result unchanged.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.State

import app.kompakt.calendar.store.Places

import kotlinx.coroutines.CoroutineScope

internal class PlaceSearchTask(val query: State<String>) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        var result: Any?
        // Any failure of the search yields null.
        try {
            result = Places.search(query.value, null)
        } catch (t: Throwable) {
            result = null
        }
        return result
    }
}
