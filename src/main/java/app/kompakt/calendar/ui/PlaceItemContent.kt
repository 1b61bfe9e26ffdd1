package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.kompakt.calendar.R
import app.kompakt.calendar.store.Place
import app.kompakt.calendar.store.Places

/** One found place. */
@Composable
internal fun LazyItemScope.PlaceItemContent(
	editing: Editing,
	nav: Nav,
	found: MutableState<List<Place>>,
	index: Int,
) {
	// index must lie within the current found list.
	val place = found.value[index]
	// Contacts and history get a label; other places show a distance only when metres is known,
	// else no badge.
	val badge = when (place.source) {
		Place.Source.Contacts -> stringResource(R.string.place_contact)
		Place.Source.History -> stringResource(R.string.place_used_before)
		else -> place.metres?.let { Places.far(it.toDouble()) }
	}
	// Name first if there is one, else the address; below it the
	// address, else the kind.
	ListRow(
		title = place.name.ifBlank { place.address },
		trailing = badge,
		sub = place.address.ifBlank { place.kind ?: " " },
		onClick = { pick(editing, nav, place) },
	)
}
