/*
 * Submits a sign-in and either replaces the password of an existing account or registers a new
 * sync account found by server discovery. Server checks and account-store work run on the IO
 * dispatcher while the caller suspends, and navigation state is then updated on the caller's
 * context. Any exception becomes a status message, taken from loaded resources or from the
 * built-in English table. busy is cleared once the try/catch completes.
 */
package app.kompakt.calendar.ui

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context
import android.os.Bundle
import android.provider.CalendarContract

import androidx.compose.runtime.MutableState

import app.kompakt.calendar.R
import app.kompakt.calendar.Strings
import app.kompakt.calendar.sync.Accounts
import app.kompakt.calendar.sync.AuthException
import app.kompakt.calendar.sync.HttpException
import app.kompakt.calendar.sync.SyncStatus

import java.net.UnknownHostException

import app.kompakt.calendar.many
import app.kompakt.calendar.resources

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sign in / add a server. Edit mode replaces the password of an existing account. */
suspend fun signIn(
    existing: Account?, context: Context, code: String, nav: Nav, who: String,
    login: MutableState<String>,
    kind: Accounts.Kind, server: MutableState<String>,
    status: MutableState<String>, busy: MutableState<Boolean>,
) {
    try {
        // Edit mode keeps the account's name and only replaces its password, once the server takes it.
        if (existing != null) {
            // The password is stored only after this check returns, so if the check throws, the
            // saved password stays unchanged.
            withContext(Dispatchers.IO) { SignInCheck(context, existing, code, login)() }
            AccountManager.get(context).setPassword(existing, code.trim())
            // The manual and expedited extras ask the sync framework to run this sync now instead
            // of waiting for its schedule.
            ContentResolver.requestSync(existing, CalendarContract.AUTHORITY,
                Bundle().apply { putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
                    putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true) })
            nav.back()
        } else {
            // Only the size of added is used, for the message; home is stored in the new account's
            // user data.
            val (home, added) = withContext(Dispatchers.IO) {
                Accounts.discoverAccounts(kind, code, login, server) }
            withContext(Dispatchers.IO) {
                val user = login.value.trim(); val host = server.value
                val am = AccountManager.get(context)
                // Another kind already owns this exact username: take a suffixed
                // name so both accounts can be added.
                val same = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)
                    .firstOrNull { it.name == user }
                // For example, if user u is already held by an account of another kind, the new
                // account is named "u (label)". An account of the same kind keeps the plain name
                // and is updated by the fallback below.
                val name = if (same != null && Accounts.kind(context, same) != kind)
                    "$user (${kind.label})" else user
                val account = Account(name, ACCOUNT_TYPE)
                val userData = Bundle().apply {
                    putString("kind", kind.name.lowercase())
                    putString("server", Accounts.serverFor(kind, user, host))
                    putString("home", home)
                    putString("login", user)
                }
                // addAccountExplicitly returns false when the account cannot be added, such as
                // when it already exists. The password and every user-data key are then
                // overwritten instead.
                if (!am.addAccountExplicitly(account, code.trim(), userData)) {
                    am.setPassword(account, code.trim())
                    for (key in userData.keySet()) am.setUserData(account, key, userData.getString(key))
                }
                ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1)
                ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true)
                // The poll frequency is in seconds, so this requests a periodic sync about every
                // hour.
                ContentResolver.addPeriodicSync(account, CalendarContract.AUTHORITY, Bundle.EMPTY, 3600)
                // Start the new account with a fresh status.
                SyncStatus.set(context, account, SyncStatus.Status())
                Accounts.syncNow(account)
                account
            }.also {
                // The plural form is chosen by added.size, and the same count fills the message,
                // so 3 added entries give the plural text with 3.
                nav.told = Told(many(R.plurals.signin_done, added.size, added.size))
                // Replace the back stack with the month view.
                nav.stack.clear(); nav.stack += Screen.Month
            }
        }
    } catch (e: Exception) {
        val r = resources
        // Only an unrecognised exception shows its own message, and only when it is under 80
        // characters. Otherwise it shows the generic failure text.
        status.value = when {
            e is AuthException ->
                if (r == null) english(R.string.signin_rejected, who)
                else r.getString(R.string.signin_rejected, who)
            e is UnknownHostException ->
                if (r == null) english(R.string.signin_no_connection)
                else r.getString(R.string.signin_no_connection)
            e is HttpException ->
                if (r == null) english(R.string.signin_refused, who, e.code)
                else r.getString(R.string.signin_refused, who, e.code)
            else -> e.message?.takeIf { it.length < 80 }
                ?: (if (r == null) english(R.string.signin_failed) else r.getString(R.string.signin_failed))
        }
    }
    busy.value = false
}

/** The built-in English text for [id], used while no Resources are loaded. */
private fun english(id: Int, vararg args: Any?): String {
    // Maps the resource id to its name, then that name to its English text. An id missing from
    // either table formats an empty string.
    val s = Strings.English.names[id]?.let { Strings.English.strings[it] }
    return Strings.English.format(s ?: "", *args)
}
