/*
 * Builds the rows of one linked account's page into a paged scope, in a fixed order: who is signed
 * in, the sync status, an optional failure reason, the account's calendar switches, a
 * change-password link and a sign-out button. The sign-out button only sets signOutState to true,
 * and the caller acts on it.
 */
package app.kompakt.calendar.ui

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.kompakt.calendar.R
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Settings
import app.kompakt.calendar.sync.Accounts
import app.kompakt.calendar.sync.SyncStatus

class LinkScreenItems(
    private val status: SyncStatus.Status?, private val calendars: List<Cal>,
    private val context: Context, private val account: Account,
    private val settings: State<Settings>, private val nav: Nav,
    private val signOutState: MutableState<Boolean>
) : (PagedScope) -> Unit {
    override fun invoke(scope: PagedScope) {
        // Worked out once, so the login label and the sign-in route below use the same kind.
        val kind = Accounts.kind(context, account)
        // Falls back to the account name when the account has no login user data.
        scope.item("login", false) { ListRow(kind.label, AccountManager.get(context).getUserData(account, "login") ?: account.name) }
        scope.item("status", false) { ListRow(statusWords(status)) }

        // A null status fails the first check, so the message is read only from a non-null Failed
        // status.
        if (status?.state == SyncStatus.State.Failed && status.message.isNotBlank()) {
            scope.item("why", false) { Quiet(status.message) }
        }

        if (calendars.isNotEmpty()) scope.item("h", false) { Heading(stringResource(R.string.settings_calendars)) }
        calendars.forEach { cal -> scope.item(cal.id, false) { CalendarSwitchRow(cal, settings, 1).Content() } }

        scope.item("pw", false) {
            ListRow(stringResource(R.string.account_app_password), stringResource(R.string.account_change), chevron = true) { nav.open(Screen.SignIn(kind, account.name)) }
        }
        scope.item("out", false) {
            BigButton(stringResource(R.string.sign_out), modifier = Modifier.padding(12.dp, Space.Section, 12.dp, 8.dp)) { signOutState.value = true }
        }
    }
}
