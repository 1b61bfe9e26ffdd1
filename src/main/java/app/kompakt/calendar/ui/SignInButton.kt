/*
 * Shows the sign-in button; a press sets busy and launches signIn in the supplied coroutine scope,
 * handing over the account, credentials, kind, server and status so it can report back.
 */
package app.kompakt.calendar.ui

import android.accounts.Account
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.kompakt.calendar.R
import app.kompakt.calendar.sync.Accounts.Kind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The top bar's sign-in button; it can be pressed once [ready]. */
class SignInButton(
    private val existing: Account?,
    private val context: Context,
    private val login: MutableState<String>,
    private val server: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val kind: Kind,
    private val nav: Nav,
    private val code: String,
    private val who: String,
    private val scope: CoroutineScope,
    private val ready: Boolean,
) {
    @Composable
    operator fun invoke() {
        TopButton(stringResource(R.string.sign_in), true, ready) {
            // Busy is set in the click itself, before the coroutine is launched.
            busy.value = true
            // The sign-in is tied to the lifetime of the supplied scope.
            scope.launch { signIn(existing, context, code, nav, who, login, kind, server, status, busy) }
        }
    }
}
