package app.kompakt.calendar.ui

import androidx.compose.ui.focus.FocusRequester

/**
 * Moves focus to the search pill's text field, but only when [autoFocus] is set.
 */
fun requestFocusIfAuto(autoFocus: Boolean, focus: FocusRequester) {
    // Throws unless focus is already attached through Modifier.focusRequester.
    if (autoFocus) focus.requestFocus()
}
