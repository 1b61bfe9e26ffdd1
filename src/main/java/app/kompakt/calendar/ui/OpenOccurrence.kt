/*
 * Action object that opens the event screen for one occurrence's event id, begin and end.
 */
package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Occurrence

internal class OpenOccurrence(
    private val nav: Nav,
    private val occurrence: Occurrence,
) : () -> Unit {
    override fun invoke() {
        nav.open(Screen.Event(occurrence.eventId, occurrence.begin, occurrence.end))
    }
}
