/*
 * Three composables share one name and differ only by receiver scope and parameters. The first is
 * a two-button sheet in which both buttons clear the asking flag, and discard also closes editing.
 * The second is a radio row that is selected when no home name is set and navigates back when
 * tapped. The third is a list row that clears the edited event's place and then goes back. Click
 * handlers are remembered, keyed on the objects they capture, so recomposition reuses them.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import app.kompakt.calendar.R
import app.kompakt.calendar.store.Settings

/** Sheet asking whether unsaved changes should be dropped or kept. */
@Composable
fun ColumnScope.EditScreenLambda(
    nav: Nav,
    asking: MutableState<Boolean>,
) {
    val discardLabel = stringResource(R.string.discard)
    val onDiscard: () -> Unit = remember(nav) {
        {
            // Both buttons clear this flag, so either choice ends the question; discard
            // additionally closes editing.
            asking.value = false
            nav.closeEditing()
        }
    }
    BigButton(discardLabel, onClick = onDiscard)
    val keepLabel = stringResource(R.string.keep_editing)
    val onKeep: () -> Unit = remember {
        {
            asking.value = false
        }
    }
    BigButton(keepLabel, true, onClick = onKeep)
}

/** Row that is selected while no home place has been set. */
@Composable
fun LazyItemScope.EditScreenLambda(
    nav: Nav,
    state: MutableState<Settings>,
) {
    val label = stringResource(R.string.places_where_phone_is)
    // Whitespace-only names count as blank too, so such a name still marks this row selected.
    val selected = state.value.homeName.isBlank()
    val onClick: () -> Unit = remember(nav) {
        {
            nav.back()
        }
    }
    RadioRow(label, selected, onClick)
}

/** Row that clears the place of the event being edited. */
@Composable
fun LazyItemScope.EditScreenLambda(
    place: Editing,
    nav: Nav,
) {
    val label = stringResource(R.string.place_no_place)
    val onClick: () -> Unit = remember(place, nav) {
        {
            // Choosing null is what removes the place, and the back step follows only after that.
            place.choose(null)
            nav.back()
        }
    }
    ListRow(label, onClick = onClick)
}
