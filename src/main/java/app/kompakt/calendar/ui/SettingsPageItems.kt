/*
 * Builds the two settings lists that describe accounts. SettingsPageItems lays out unlinked
 * accounts, signed-in accounts, calendars from other sources grouped by account and keeper, and a
 * closing add row. Each heading is added only when its group has rows. GoogleHelpItems builds a
 * help page whose text depends on which of its intents are null: gone picks the removal
 * explanation, and help and open pick how a calendar provider is offered.
 */
package app.kompakt.calendar.ui

import android.accounts.Account
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.sync.SyncStatus

class SettingsPageItems(
    private val accounts: List<Account>, private val linked: List<Account>, private val nav: Nav,
    private val calendars: List<Cal>, private val context: Context,
    private val states: MutableState<Map<String, SyncStatus.Status>>
) : (PagedScope) -> Unit {
    override fun invoke(scope: PagedScope) {
        // Removes every account equal to one in linked, where Account equality compares name and
        // type; with accounts a, b, c and linked b, the result is a, c.
        val unlinked = accounts.minus(linked)
        if (unlinked.isNotEmpty()) scope.item("h1", false) { SectionHeader("Accounts") }

        unlinked.forEach { account ->
            scope.item(account, false) { AccountItem(context, account, nav, states) }
        }

        // Read once, so every signed-in row in this pass gets the same status map.
        val used = states.value
        if (linked.isNotEmpty()) {
            scope.item("hlinks", true) { SectionHeader("Signed in") }
            // The link: prefix keeps these keys apart from the account keys used by the Accounts
            // rows.
            linked.forEach { account ->
                scope.item("link:" + account.name, false) { LinkRowsItem(account, used, nav) }
            }
        }

        // Calendars that are not ours, grouped by account and keeper.
        val remote = calendars.filterNot { cal -> cal.ours }
        // groupBy keeps keys in first-seen order, so the groups follow the order of calendars.
        val byAccount = remote.groupBy { cal -> cal.account to cal.keeper }
        if (byAccount.isNotEmpty()) scope.item("h2", false) { SectionHeader("Other calendars") }
        byAccount.forEach { (key, set) ->
            scope.item("o" + key.first + key.second, false) { LinkRowsItem(key, set, nav) }
        }

        // Added on every pass, even when all the lists above are empty.
        scope.item("add", false) { AboutMoreItem(accounts, nav) }
    }
}
class GoogleHelpItems(
    private val yours: List<String>, private val gone: Intent?, private val help: Intent?,
    private val open: Intent?, private val other: String?, private val context: Context
) : (PagedScope) -> Unit {
    override fun invoke(scope: PagedScope) {
        if (yours.isNotEmpty()) scope.item("here", false) { HereItem(yours) }

        // A non-null gone switches the page to the removal explanation and points its Open
        // settings row at that intent.
        if (gone != null) {
            scope.item("why", false) { AboutTextItem("Google has taken \"$other\" out of your list of accounts or revoked Kompakt's access to it. Its calendars remain on this device. Sign in to it again or remove it." ) }
            scope.item("hm", false) { AboutHeader("Removing it") }
            scope.item("m1", false) {
                AboutTextItem("Deleting an account does not delete its calendars, events or reminders, they stay on this device and you can put the account back and they show under it. It also cannot be undone: until it is back on this list Kompakt cannot sign in to it, so nothing pending in it can be sent. Put it back first, then delete it.", variant = ExpressiveType.BodyLarge)
            }
            scope.item("m2", false) { AboutTextItem("\"$other\" does not need to be removed for another account to be added.", variant = ExpressiveType.BodyLarge) }
            scope.item("mopen", false) { AboutMoreItem("Open settings", context, gone) }
            scope.item("h0", false) { AboutHeader("Where it went") }
            scope.item("more", false) { AboutTextItem(AccountGoneWhere) }
        } else {
            scope.item("why", false) {
                AboutTextItem("Connected accounts such as \"$other\" are read and changed through the system calendar provider and day storage, so disconnecting here cannot change another account or calendar. To connect or disconnect a Google account, use system Settings.")
            }
        }

        scope.item("h1", false) { AboutHeader("Connect an account") }
        // With help present, a single intro row is shown; without it, the page explains that no
        // provider is there and offers open if it is non-null, otherwise text on where to find
        // one.
        if (help != null) scope.item("1", false) { AboutTextItem(ConnectFirst) } else {
            scope.item("1", false) { AboutTextItem(ConnectFirstNoProvider) }
            if (open != null) scope.item("get", false) { AboutMoreItem("Get a calendar provider", gone, context, open) }
            else scope.item("where", false) { AboutTextItem(NoProviderWhere) }
        }
        // These steps and the rows after them are added whatever the intents are.
        scope.item("2", false) { AboutTextItem(AccountSteps1) }
        scope.item("3", false) { AboutTextItem(AccountsSteps2) }
        scope.item("4", false) { AboutTextItem(AccountsSteps3) }
        scope.item("5", false) { AboutTextItem(AccountsSteps4) }
        scope.item("6", false) { AboutTextItem("You can click on \"$other\" to manage it in App settings.", variant = ExpressiveType.BodyLarge) }

        scope.item("h2", false) { AboutHeader("Keep local calendars too") }
        scope.item("keep", false) { AboutTextItem(AccountsSteps5) }
        // The closing link appears only with help, the same intent that chose the intro text.
        if (help != null) scope.item("open", false) { AboutMoreItem("Add a calendar provider", gone, context, help) }
    }
}
