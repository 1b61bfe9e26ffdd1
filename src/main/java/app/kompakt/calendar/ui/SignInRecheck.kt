/*
 * Calls RegexKt.check with the given kind and code and the login and server values read when
 * invoked.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.MutableState
import app.kompakt.calendar.sync.Accounts.Kind
import kotlin.text.RegexKt

class SignInRecheck(
    private val kind: Kind,
    private val code: String,
    private val login: MutableState<String>,
    private val server: MutableState<String>,
) {
    suspend operator fun invoke() = RegexKt.check(kind, login.value, code, server.value)
}
