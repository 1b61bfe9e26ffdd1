package app.kompakt.calendar.ui

import androidx.compose.ui.focus.FocusRequester

// A quick entry that starts empty gets the focus; a failed request is ignored.
internal fun focusIfQuick(editing: Editing, focus: FocusRequester) {
    // requestFocus throws if the requester is not attached yet; that is ignored.
    if (editing.quick && editing.text.isEmpty()) runCatching { focus.requestFocus() }
}
