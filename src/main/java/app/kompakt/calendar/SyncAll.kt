package app.kompakt.calendar

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import app.kompakt.calendar.sync.Accounts

/** Requests a sync of each of the app's accounts and of [others], the accounts other apps keep calendars for. */
fun syncAll(context: Context, others: List<Account>) {
    val ours = AccountManager.get(context).getAccountsByType("app.kompakt.calendar")
    (ours.toList() + others).forEach(Accounts::syncNow)
}
