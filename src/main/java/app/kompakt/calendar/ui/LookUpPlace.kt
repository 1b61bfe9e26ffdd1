package app.kompakt.calendar.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.kompakt.calendar.store.Place
import app.kompakt.calendar.store.Settings
import app.kompakt.calendar.store.Source

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Looks up the typed place words after a short pause and chooses a place.
// Without leave to ask, the typed words stand as the place. A single result from
// the contacts or from earlier entries is taken; otherwise the typed words stand.
internal suspend fun lookUpPlace(
    editing: Editing,
    asked: MutableState<Boolean>,
    context: Context,
    settings: Settings,
) {
    val words = editing.placeWords ?: return
    if (editing.locked(Field.Place)) {
        return
    }
    if (!asked.value) {
        editing.lookup = Lookup.Ask
        editing.choose(Place(words, "", Source.Typed)); return
    }
    // The 700 ms pause lets typing settle; if the words change meanwhile, the check below drops
    // this answer.
    delay(700); editing.lookup = Lookup.Looking
    val found = withContext(Dispatchers.IO) { findPlaces(context, words, settings) }
    // Drop the answer if the words changed or the place got locked meanwhile.
    if (editing.placeWords != words || editing.locked(Field.Place)) return
    editing.places = found?.places.orEmpty()
    // Order matters: any result shows Found even when offline or with lookup switched off.
    editing.lookup = when {
        editing.places.isNotEmpty() -> Lookup.Found
        found != null && found.offline -> Lookup.Offline
        !settings.lookUp -> Lookup.Off
        else -> Lookup.NotFound
    }
    // Several results, or one typed or found elsewhere, leave the typed words as the place.
    val only = editing.places.singleOrNull()
    editing.choose(
        if (only != null && (only.source == Source.Contact || only.source == Source.Before)) only
        else Place(words, "", Source.Typed)
    )
}
