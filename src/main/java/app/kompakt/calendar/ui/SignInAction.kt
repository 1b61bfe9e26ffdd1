/*
 * Wraps one sign-in attempt as a no-argument function that can be kept and called later.
 */
package app.kompakt.calendar.ui

import android.accounts.Account
import android.content.Context

import app.kompakt.calendar.sync.Accounts

import kotlinx.coroutines.CoroutineScope

// Runs the sign-in with the state captured by the sign-in screen.
class SignInAction(
    private val interactive: Boolean,
    private val kind: Accounts.Kind, private val scope: CoroutineScope,
    private val signInState: androidx.compose.runtime.MutableState<AuthorizationResult?>,
    private val errorState:  androidx.compose.runtime.MutableState<String?>,
    private val account: Account, private val context: Context, private val tag: String,
    private val nav: Nav, private val label: String, private val busyState: androidx.compose.runtime.MutableState<Boolean>,
    private val resultState: androidx.compose.runtime.MutableState<Unit?>
) : () -> Unit {
    override fun invoke() {
        // Passes every captured field to signIn in signIn's own parameter order, with interactive
        // last. The four state holders are passed as the same objects, so anything signIn writes
        // to them is seen by the screen that holds them.
        signIn(account, context, signInState, errorState, busyState, resultState, kind, nav, tag, label, scope, interactive)
    }
}
