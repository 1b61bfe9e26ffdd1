package app.kompakt.calendar.sync

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import androidx.compose.runtime.MutableState
import okhttp3.HttpUrl.Companion.toHttpUrl

/** The app's accounts (type app.kompakt.calendar): their kind, server, sign-in and sync requests. */
object Accounts {
    enum class Kind(
        /**
         * Display text, which differs from the name, e.g. CalDav shows "CalDAV".
         */
        val label: String,
    ) {
        ICloud("iCloud"),
        Google("Google"),
        CalDav("CalDAV"),
        Link("iCalendar"),
    }

    /** The kind kept in the account's "kind" user data (the name in lower case); CalDAV otherwise. */
    fun kind(context: Context, account: Account): Kind {
        val kept = AccountManager.get(context).getUserData(account, "kind")
        return Kind.entries.firstOrNull { it.name.lowercase() == kept } ?: Kind.CalDav
    }

    fun server(context: Context, account: Account): String =
        AccountManager.get(context).getUserData(account, "server").orEmpty()

    /** The address sign-in starts from: fixed for iCloud and Google, the typed one (https if none) otherwise. */
    fun serverFor(kind: Kind, user: String, host: String): String = when (kind) {
        Kind.ICloud -> "https://caldav.icloud.com/"
        // CalDav.discover finds the events collection beside this address.
        Kind.Google -> "https://www.google.com/calendar/dav/${user.trim()}/user"
        else -> host.trim().let { if ("://" in it) it else "https://$it" }
    }

    /** Signs in and finds the calendar home and its calendars; a wrong password throws [AuthException]. */
    internal fun check(kind: Kind, user: String, password: String, server: String) =
        CalDav.discover(Dav(user.trim(), password.trim()), serverFor(kind, user, server).toHttpUrl())

    /** [check] with the sign-in form's values; the home comes back as text for the account's user data. */
    internal fun discoverAccounts(kind: Kind, password: String, login: MutableState<String>, server: MutableState<String>) =
        check(kind, login.value, password, server.value).let { (home, found) -> home.toString() to found }

    /** [uri] as [account]'s sync adapter writes it: no DIRTY marks, and rows really deleted. */
    fun asAdapter(uri: Uri, account: Account): Uri = uri.buildUpon()
        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type)
        .build()

    /**
     * Signs [account] out: its calendars leave the provider, and the system removes the account
     * (the authenticator drops its raws first).
     */
    fun remove(context: Context, account: Account) {
        context.contentResolver.delete(
            asAdapter(CalendarContract.Calendars.CONTENT_URI, account),
            null, null,
        )
        AccountManager.get(context).removeAccount(account, null, null, null)
    }

    /** Asks the system to sync [account] now rather than at its next periodic sync. */
    fun syncNow(account: Account) = ContentResolver.requestSync(
        account, CalendarContract.AUTHORITY,
        Bundle().apply {
            putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
            putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
        },
    )
}
