package app.kompakt.calendar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.kompakt.calendar.R
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.store.Occurrence
import java.time.LocalDate

// One day of the upcoming list: its heading and its first occurrence,
// or a quiet note when the day has none
internal class UpcomingDayItem(
    private val times: Dp,
    private val nav: Nav,
    private val day: LocalDate,
    private val today: LocalDate,
    private val occ: List<Occurrence>,
    private val h24: Boolean,
) {

   @Composable
   operator fun invoke(scope: LazyItemScope) {
      // Today's heading gets less top space than the other days'
      Column {
         DayHeading(Words.day(day, today), if (day == today) 8.dp else Space.Section)
         // Only the first occurrence is shown; an empty list gives the quiet note instead.
         val o = occ.firstOrNull()
         if (o == null) {
            Quiet(stringResource(R.string.upcoming_nothing_today))
         } else {
            // The tap lambda captures this o, so it opens exactly the occurrence the row displays.
            AgendaRow(o, day, h24, times, OpenOccurrence(nav, o))
         }
      }
   }

}
