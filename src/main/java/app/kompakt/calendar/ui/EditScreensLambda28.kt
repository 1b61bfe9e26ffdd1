package app.kompakt.calendar.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.structuralEqualityPolicy
import java.time.LocalDate
import java.time.YearMonth

/**
 * The month the date field opens on: the picked day when there is one,
 * otherwise the base day.
 */
private class EditScreensLambda28(
    private val `$pick`: LocalDate,
    private val `$base`: LocalDate,
    private val `$hasPick`: Boolean,
) : Function0<MutableState<String?>> {
  /**
   * Held as ISO year-month text (yyyy-MM), so the day is dropped; pick is ignored unless hasPick
   * is set.
   */
  public override fun invoke(): MutableState<String?> =
      mutableStateOf<String?>(
          YearMonth.from(if (`$hasPick`) `$pick` else `$base`).toString(),
          structuralEqualityPolicy<String?>())
}
