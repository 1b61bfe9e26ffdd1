package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import app.kompakt.calendar.store.Occurrence
import java.time.LocalDate

/**
 * The per-item content of the week screen's agenda list: one [AgendaRow] per occurrence.
 * [classId] tells apart the list sites that share this content.
 */
private class AgendaItemContent(
    private val items: List<Occurrence>,
    private val day: LocalDate,
    private val h24: Boolean,
    private val times: Dp,
    private val nav: Nav,
    private val classId: Int,
) {
    /** Draws the occurrence at [i], with its click action remembered per navigator and occurrence. */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Each branch is a separate call site, so the remembered action is held apart for each
        // classId.
        when (classId) {
            0 -> {
                // The action is rebuilt only when the navigator or the occurrence at this index
                // changes, not on every recomposition.
                val action = remember(nav, items[i]) {
                    items[i].occurrenceAction(nav)
                }
                AgendaRow(items[i], day, h24, times, action)
            }
            1 -> {
                val action = remember(nav, items[i]) {
                    items[i].occurrenceAction(nav)
                }
                AgendaRow(items[i], day, h24, times, action)
            }
            else -> {
                val action = remember(nav, items[i]) {
                    items[i].occurrenceAction(nav)
                }
                AgendaRow(items[i], day, h24, times, action)
            }
        }
    }
}
