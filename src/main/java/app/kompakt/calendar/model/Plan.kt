/*
 * Pairs a start and end date-time with all-day, repeat and vague settings.
 */
package app.kompakt.calendar.model

import java.time.LocalDateTime

data class Plan(
    val start: LocalDateTime,
    val end: LocalDateTime,
    val allDay: Boolean,
    val repeat: Repeat?,
    val vague: Vague?,
)
