/*
 * Shows the trimmed typed text as one row; tapping it picks a new Place built from only that text.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.kompakt.calendar.R
import app.kompakt.calendar.store.Place

/** The typed text, trimmed, offered as a place of its own. */
@Composable
internal fun LazyItemScope.PlaceTypedItem(
	editing: Editing,
	nav: Nav,
	query: MutableState<String>,
) {
	// Trimmed once, so the row's title and the picked place carry the same text.
	val typed = query.value.trim()
	ListRow(
		title = stringResource(R.string.place_just, typed),
		sub = stringResource(R.string.place_as_typed),
		onClick = { pick(editing, nav, Place(typed)) },
	)
}
