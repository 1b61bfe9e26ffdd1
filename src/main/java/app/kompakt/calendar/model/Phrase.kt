/*
 * Holds a text with its title and event details: dates, vague timing, times, duration, place,
 * people, repeat, reminder, calendar and marks.
 */
package app.kompakt.calendar.model

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Generated equality compares every field, including both lists.
 */
data class Phrase(
    val text: String,
    val title: String,
    val date: LocalDate?,
    val lastDate: LocalDate?,
    val vague: Vague?,
    val start: LocalTime?,
    val end: LocalTime?,
    val startAt: LocalDateTime?,
    val minutes: Int?,
    val days: Int?,
    val allDay: Boolean,
    val place: String?,
    val people: List<String>,
    val repeat: Repeat?,
    val reminder: Int?,
    val calendar: String?,
    val hint: LocalTime?,
    val marks: List<Mark>,
)
