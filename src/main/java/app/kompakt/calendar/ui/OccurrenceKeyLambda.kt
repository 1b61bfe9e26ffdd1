package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Occurrence
import java.time.LocalDate

// Item key of an occurrence row: "o", its day, then the occurrence's own key.
class OccurrenceKeyLambda(
    val classId: Int,
    val date: LocalDate,
) : Function1<Occurrence, String> {
    override operator fun invoke(it: Occurrence): String {
        return when (classId) {
            // Keys are unique only if no two occurrences on one day share a key.
            0 -> "o$date${it.key}"
            else -> "o$date${it.key}"
        }
    }
}
