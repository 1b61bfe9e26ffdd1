package app.kompakt.calendar.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class EditNotesFocusRequest(
    private val `$focus`: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
  /**
   * Catching Throwable means any error here, cancellation included, never reaches the caller.
   */
  public override suspend fun invoke(scope: CoroutineScope) {
    try {
        `$focus`.requestFocus()
    } catch(e: Throwable) {
      // Focus is best effort; a failure is ignored.
    }
  }
}
