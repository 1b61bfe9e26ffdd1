package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Occurrence

/**
 * Opens the same Screen.Event as OpenOccurrence for a given occurrence.
 */
private class WeekScreenEventAction(
    private val nav: Nav,
    private val occurrence: Occurrence
): () -> Unit{
    override fun invoke() {
        nav.open(Screen.Event(occurrence.eventId, occurrence.begin, occurrence.end))
    }
}
