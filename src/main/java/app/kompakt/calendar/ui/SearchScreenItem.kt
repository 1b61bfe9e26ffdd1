/*
 * Renders one search result as a list row. The title falls back to a string resource, the subtitle
 * combines the start day with the occurrence's time text, and a click is handled by an
 * OpenOccurrence remembered for this nav and occurrence.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import app.kompakt.calendar.R
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.store.Occurrence

import java.time.LocalDate

class SearchScreenItem(
    private val items: List<Occurrence>,
    private val today: LocalDate,
    private val h24: Boolean,
    private val nav: Nav,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val occurrence = items[index]
        ListRow(
            occurrence.title.ifBlank { stringResource(R.string.no_title) },
            subtitle = "${Words.short(
                occurrence.startDay,
                today
            )} · ${whenText(occurrence, occurrence.startDay, h24)}",
            onClick = remember(nav, occurrence) {
                OpenOccurrence(nav, occurrence)
            },
        )
    }

}
