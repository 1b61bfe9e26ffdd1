/*
 * Shows one entry of the found-place list as a tappable row; a tap writes the row title and the
 * place's coordinates into the app preferences, then navigates back.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.kompakt.calendar.store.Place
import app.kompakt.calendar.CalendarApp

/** One found place as a row; tapping it takes the place as the home area. */
class HomeAreaItem(private val found: MutableState<List<Place>>, private val nav: Nav) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val place = found.value[index]
        val title = place.name.ifBlank { place.address }
        val detail = place.region.ifBlank { place.address.ifBlank { " " } }
        // A missing latitude or longitude is saved as NaN, and the saved home name is the shown
        // title.
        ListRow(title, detail = detail, onClick = {
            CalendarApp.prefs.update { it.copy(homeName = title, homeLat = place.lat ?: Double.NaN, homeLon = place.lon ?: Double.NaN) }
            nav.back()
        })
    }
}
