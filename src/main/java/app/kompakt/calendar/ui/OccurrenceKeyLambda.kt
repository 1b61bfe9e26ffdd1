package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Occurrence
import java.time.LocalDate

// Item key of an occurrence row: "o", its day, then the occurrence's own key.
class OccurrenceKeyLambda(
    val classId: Int,
    val date: LocalDate,
) : (Occurrence) -> String {
    // Keys are unique only if no two occurrences on one day share a key.
    override fun invoke(occurrence: Occurrence): String = "o$date${occurrence.key}"
}
