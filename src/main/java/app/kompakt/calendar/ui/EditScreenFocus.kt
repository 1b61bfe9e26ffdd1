package app.kompakt.calendar.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Waits briefly, then asks [focus] for focus, ignoring any failure. */
internal suspend fun focusAfterDelay(focus: FocusRequester) {
    // A field shown just now may not be attached yet, and requestFocus throws until it is.
    delay(50)
    try {
        focus.requestFocus()
    } catch (c: Throwable) {
        // Focus is best effort here.
    }
}
