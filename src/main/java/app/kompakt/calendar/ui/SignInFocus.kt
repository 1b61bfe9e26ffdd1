package app.kompakt.calendar.ui

import android.accounts.Account
import androidx.compose.ui.focus.FocusRequester

/** Focuses the password field for an existing account and the other field otherwise. */
class SignInFocus(
    private val existing: Account?,
    private val focusPw: FocusRequester,
    private val focus: FocusRequester,
) {
    fun run() {
        // Any exception from focusing is discarded.
        runCatching { if (existing != null) focusPw.requestFocus() else focus.requestFocus() }
    }
}
