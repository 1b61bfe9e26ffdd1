package app.kompakt.calendar.model

/**
 * A range of text to style with [kind].
 */
data class Mark(val start: Int, val end: Int, val kind: Kind)
