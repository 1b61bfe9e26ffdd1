package app.kompakt.calendar.ui

import android.accounts.Account
import android.content.Context
import androidx.compose.runtime.MutableState
import app.kompakt.calendar.sync.Accounts

/** Checks the login and password against the kind and server of an existing account. */
internal class SignInCheck(
    private val context: Context,
    private val existing: Account,
    private val code: String,
    private val login: MutableState<String>,
) {
    /**
     * Kind and server are read from the existing account on each call; only the login comes from
     * the form.
     */
    suspend operator fun invoke() =
        Accounts.check(Accounts.kind(context, existing), login.value, code, Accounts.server(context, existing))
}
