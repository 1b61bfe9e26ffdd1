/*
 * Runs the confirmed account action in a fixed order: it closes the confirmation by setting asking
 * to false, removes the account through Accounts, calls CalendarApp.bump, and only then navigates
 * back.
 */
package app.kompakt.calendar.ui

import android.accounts.Account
import android.content.Context

import androidx.compose.runtime.MutableState

import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.sync.Accounts

// Confirms removing the link (kind 0) or signing out (any other kind).
internal class LinkScreenAccountAction(
    private val context: Context,
    private val account: Account,
    private val nav: Nav,
    private val asking: MutableState<Boolean>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        asking.value = false
        Accounts.remove(context, account)
        CalendarApp.bump()
        nav.back()
    }
}
