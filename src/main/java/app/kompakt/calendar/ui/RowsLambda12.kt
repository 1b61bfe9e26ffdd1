/*
 * Calls onDate with the stored day whatever the id; ids 0 and 1 return Unit and any other id
 * returns true. The day must be non-null by then, or the !! throws.
 */
package app.kompakt.calendar.ui

import java.time.LocalDate

class RowsLambda12(val onDate: (LocalDate) -> Any?, val day: LocalDate?, val id: Int) : () -> Any {

    override fun invoke(): Any {
        return when (id) {
            0 -> {
                onDate(day!!)
                Unit
            }
            1 -> {
                onDate(day!!)
                Unit
            }
            else -> {
                onDate(day!!)
                true
            }
        }
    }
}
