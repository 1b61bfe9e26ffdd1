package app.kompakt.calendar.model

/**
 * A master event and its exceptions; equals and hashCode compare the exceptions by contents in
 * order.
 */
data class Resource(val master: EventRow, val exceptions: List<EventRow>)
