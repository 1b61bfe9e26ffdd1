package app.kompakt.calendar.ui

import android.accounts.Account

// Opens the link screen (kind 0) or the account screen (any other kind) for the account.
internal class LinkRowAction(private val nav: Nav, private val account: Account, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                // Only the account name goes into the screen, not the Account itself.
                nav.open(Screen.Link(account.name))
            }
            else -> {
                nav.open(Screen.Account(account.name))
            }
        }
    }
}
