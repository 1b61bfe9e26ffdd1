/*
 * Registers a checked link as a new account of ACCOUNT_TYPE with a name no such account already
 * has. It then turns on calendar sync for it, creates its calendar, requests a first sync and
 * returns the account.
 */
package app.kompakt.calendar.ui

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context
import android.os.Bundle
import android.provider.CalendarContract
import app.kompakt.calendar.R
import app.kompakt.calendar.of
import app.kompakt.calendar.sync.Accounts
import app.kompakt.calendar.sync.Links
import app.kompakt.calendar.sync.SyncStatus
import java.io.IOException

// Create the link's account, set up its sync and request a first sync.
suspend fun addLinkAccount(
    context: Context,
    called: String,
    found: Links.Checked
): Account {
    val url = found.url
    val color = found.color
    val manager = AccountManager.get(context)
    val taken =
        manager.getAccountsByType(ACCOUNT_TYPE).map { it.name }.toSet()
    var named = called.trim()
    // A taken name gets the lowest free suffix counting up from 2: with "Work" and "Work 2" taken,
    // the account is named "Work 3".
    if (named in taken) {
        var number = 2
        while (named + " " + number in taken) { number++ }
        named = named + " " + number
    }
    val account = Account(named, ACCOUNT_TYPE)
    // checkLink reads the "server" entry back so that the same address is refused a second time.
    val box =
        Bundle().apply {
            putString("kind", Accounts.Kind.Link.name.lowercase())
            putString("server", url)
        }
    // No password for a link account.
    if (!manager.addAccountExplicitly(account, null, box)) {
        // When the account cannot be added, none of the sync setup below runs, and the caller gets
        // the unreachable-link message.
        throw IOException(of(R.string.link_unreachable))
    }
    ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1)
    ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true)
    // Besides automatic sync, a periodic sync runs every 3600 seconds.
    ContentResolver.addPeriodicSync(account, CalendarContract.AUTHORITY, Bundle.EMPTY, 3600)
    Links.calendar(context, account, url, color)
    SyncStatus.set(context, account, SyncStatus.Status())
    ContentResolver.requestSync(
        account,
        CalendarContract.AUTHORITY,
        Bundle().apply {
            putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
            putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
        }
    )
    return account
}
