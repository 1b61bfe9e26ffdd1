package app.kompakt.calendar.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.kompakt.calendar.store.Place
import app.kompakt.calendar.store.Settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Looks the typed place up and reports what came back. */
internal suspend fun searchPlaces(
	editing: Editing,
	query: MutableState<String>,
	lookup: MutableState<Lookup>,
	found: MutableState<List<Place>>,
	context: Context,
	settings: Settings,
) {
	// A blank query clears the list at once, with no wait and no lookup.
	if (query.value.isBlank()) {
		found.value = emptyList()
		lookup.value = Lookup.None
	} else {
		// Let typing settle first, unless the text is the place already set.
		if (query.value != editing.placeWords) delay(700)
		// "Looking" is shown only while no places are listed.
		if (found.value.isEmpty()) lookup.value = Lookup.Looking
		// The lookup runs off the main thread; a null result lists nothing and counts as not
		// found.
		val result = withContext(Dispatchers.IO) { findPlaces(context, query, settings) }
		found.value = result?.places.orEmpty()
		lookup.value = when {
			found.value.isNotEmpty() -> Lookup.Found
			// Being offline is told apart from finding nothing.
			result?.offline == true -> Lookup.Offline
			else -> Lookup.NotFound
		}
	}
}
