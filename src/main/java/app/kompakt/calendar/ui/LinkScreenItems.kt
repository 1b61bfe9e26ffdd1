package app.kompakt.calendar.ui

import android.accounts.Account
import android.content.Context

import androidx.compose.runtime.MutableState

import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.sync.SyncStatus

class LinkScreenItems(
    private val status: SyncStatus.Status?, private val calendars: List<Cal>,
    private val context: Context, private val account: Account,
    private val calendarStates: MutableState<List<Cal>>, private val nav: Nav,
    private val signOutState: MutableState<Unit>
) : (PagedScope) -> Unit {
    override fun invoke(scope: PagedScope) {
        scope.item("login", false) { LinkLoginItem(context, account) }
        scope.item("status", false) { LinkStatusItem(status, account) }

        // The reason row appears only for a failed sync whose message is not blank. A null status
        // shows no reason row.
        if (status?.state == SyncStatus.State.Failed && status.message.isNotBlank()) {
            scope.item("why", false) { LinkWhyItem(status) }
        }

        // The header is skipped when there are no calendars, so an empty list never leaves a bare
        // heading.
        if (calendars.isNotEmpty()) scope.item("h", false) { SectionHeader("Calendars") }
        calendars.forEach { cal -> scope.item(cal.id, false) { AccountCalendarItem(cal, calendarStates) } }

        scope.item("pw", false) { LinkRowsItem(nav, context, account) }
        scope.item("out", false) { LinkSignOutItem(signOutState) }
    }
}
