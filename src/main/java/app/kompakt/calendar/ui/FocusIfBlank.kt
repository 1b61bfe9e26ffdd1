package app.kompakt.calendar.ui

import androidx.compose.ui.focus.FocusRequester

// Request focus while the address is still blank.
suspend fun focusIfBlank(address: String, focus: FocusRequester) {
    if (address.isNotBlank()) { return }
    // A failed focus request, such as one made before the requester is attached, is ignored.
    try { focus.requestFocus() } catch (
        _: Throwable
    ) {}
}
