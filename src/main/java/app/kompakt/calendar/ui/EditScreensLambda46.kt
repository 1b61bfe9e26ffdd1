/*
 * Restart callback that reruns Preview with the captured arguments; the $force argument is
 * ignored, and bit 1, which Compose reads as forced recomposition, is set on the captured flags.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import app.kompakt.calendar.store.Cal
import java.time.LocalDate
import kotlin.Unit

private class EditScreensLambda46(
    private val `$editing`: Editing,
    private val `$cal`: Cal,
    private val `$isVague`: Boolean,
    private val `$base`: LocalDate,
    private val `$jump`: () -> Unit,
    private val `$back`: () -> Unit,
    private val `$$changed`: Int,
) : Function2<Composer?, Int, Unit> {
  public override fun invoke(
    `$composer`: Composer?,
    `$force`: Int,
  ) {
    Preview(`$editing`, `$cal`, `$isVague`, `$base`, `$jump`, `$back`, `$composer`,
        updateChangedFlags(`$$changed` or 1))
  }
}
