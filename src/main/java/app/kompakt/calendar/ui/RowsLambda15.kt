/*
 * Holds every argument of a MonthGrid call so that the call can be repeated later with a new
 * Composer. Before the call the stored changed flags are ORed with 1 and passed through
 * updateChangedFlags, while the flags given to invoke are not used.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.unit.Dp

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

class RowsLambda15(
    val ym: YearMonth,
    val min: LocalDate,
    val max: LocalDate,
    val start: DayOfWeek,
    val today: Map<LocalDate, *>,
    val onDate: (LocalDate) -> Unit,
    val onDayClick: (LocalDate) -> Unit,
    val pad: Dp,
    val tappable: Boolean,
    val onAction: (LocalDate) -> Unit,
    val changed: Int,
    val defaults: Int
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        MonthGrid(
            ym, min, max, start, today, onDate, onDayClick, pad, tappable, onAction,
            composer, updateChangedFlags(changed or 1), defaults
        )
    }
}
