package app.kompakt.calendar.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.kompakt.calendar.R
import app.kompakt.calendar.of
import app.kompakt.calendar.store.Place
import app.kompakt.calendar.store.Places
import app.kompakt.calendar.store.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Looks up places in the background and lists the distinct ones; places with the same
 * normalized name and region count once. Clears the list when the query is blank or is
 * already the home area.
 */
class HomeAreaSearch(
    private val query: MutableState<String>,
    private val settings: State<Settings>,
    private val found: MutableState<List<Place>>,
    private val status: MutableState<String>,
) {
    suspend fun run() {
        // Checked before the delay, so a blank query or the current home area clears the list at
        // once and leaves the status unchanged.
        if (query.value.isBlank() || query.value == settings.value.homeName) {
            found.value = emptyList()
            return
        }
        delay(700)                                                  // wait for the typing to pause
        status.value = of(R.string.looking)
        val places = withContext(Dispatchers.IO) {
            OfflinePlaces.lookup(query.value)
        }
        // A null result gives an empty list. Only places with coordinates and a name or address
        // are kept, and the address stands in for a blank name in the key.
        found.value = places.orEmpty()
            .filter { it.lat != null && it.lon != null && (it.name.isNotBlank() || it.address.isNotBlank()) }
            .distinctBy { "${Places.normal(it.name.ifBlank { it.address })}|${Places.normal(it.region)}" }
        // Status follows the unfiltered result, so if every place is dropped the list and status
        // are both empty.
        status.value = when {
            places == null -> of(R.string.offline_short)
            places.isEmpty() -> of(R.string.nothing_found)
            else -> ""
        }
    }
}
