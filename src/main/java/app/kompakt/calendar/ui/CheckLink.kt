/*
 * Validates an address before a link account is made, throwing a FeedException with a reason at
 * the first failure. It normalises the address and refuses one already held by a link account. It
 * then fetches it as a calendar and reads a display name and colour from it.
 */
package app.kompakt.calendar.ui

import android.accounts.AccountManager
import android.content.Context
import androidx.compose.runtime.MutableState
import app.kompakt.calendar.model.Feed
import app.kompakt.calendar.model.FeedException
import app.kompakt.calendar.sync.Accounts
import app.kompakt.calendar.sync.CalDav
import app.kompakt.calendar.sync.Links

// Check the link before anything is created.
suspend fun checkLink(
    context: Context,
    url: MutableState<String>
): Links.Checked {
    val client = Links.http
    val address =
        Links.normalize(url.value) ?: throw FeedException(FeedException.Why.NotAddress, 0)
    // Already added as a link account?
    val held =
        AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).filter {
            Accounts.kind(context, it) == Accounts.Kind.Link
        }
    // Stored servers are normalised too, so both sides compare in the same form; an account
    // without a server compares as the empty string.
    for (account in held) {
        if (Links.normalize(
                AccountManager.get(context).getUserData(account, "server")
                    ?: ""
            ) == address) {
            throw FeedException(FeedException.Why.Already, 0)
        }
    }
    // It must be a calendar; read the name it goes by and its colour.

    val fetched = Links.fetch(address, client = client) as? Links.Fetched.Got
        ?: throw FeedException(FeedException.Why.NotCalendar, 0)
    val heard = Feed.parse(fetched.text, 5000)
    // The name comes from X-WR-CALNAME, else NAME, and is trimmed, made null if blank and cut to
    // 60 characters.
    return Links.Checked(
        fetched.url,
        (heard.text("X-WR-CALNAME") ?: heard.text("NAME"))?.trim()?.takeIf { it.isNotEmpty() }?.take(60),
        heard.text("X-APPLE-CALENDAR-COLOR")?.let { CalDav.color(it) }
    )
}
