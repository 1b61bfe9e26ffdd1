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
        // let yields Unit for an existing account, so the elvis runs only when it is null; any
        // exception from focusing is discarded.
        runCatching { existing?.let { focusPw.requestFocus() } ?: focus.requestFocus() }
    }
}
