/*
 * Two screens for calendar links. AddLinkScreen takes an address, and addLinkScreenAdd checks it
 * and creates an account for it on the IO dispatcher, then swaps to that link's LinkScreen. The
 * busy flag keeps the add button disabled while the work runs, and status carries any failure
 * text, shown as a note under the field. LinkScreen shows one link account's server address and
 * its sync state from SyncStatus.all, keyed by account name, and removes the account after a
 * confirmation.
 */
package app.kompakt.calendar.ui

import android.accounts.Account
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.R
import app.kompakt.calendar.sync.Accounts
import app.kompakt.calendar.sync.Links
import app.kompakt.calendar.sync.SyncStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Add a calendar by its link: the address is checked, then the link's account made and its screen opened. */
@Composable
fun AddLinkScreen(nav: Nav, address: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without a key, so a later change to the address argument does not replace what
    // the user has typed.
    val url = remember { mutableStateOf(address) }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Runs once, on first composition.
    LaunchedEffect(Unit) { focusIfBlank(address, focus) }
    Column(Modifier.fillMaxSize()) {
        Header(Accounts.Kind.Link.label, back = { nav.back() }) {
            // Enabled only while nothing is running and the typed address is not blank.
            AddLinkButton(!busy.value && url.value.isNotBlank(), scope, context, url, nav, busy, status)
        }
        PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
            item("h", true) { Heading(stringResource(R.string.link_heading)) }
            item("address") {
                InputField(url.value, { url.value = it }, "webcal://…", keyboardType = KeyboardType.Uri,
                    capitalization = KeyboardCapitalization.None, focus = focus, imeAction = ImeAction.Done)
            }
            // The note shows only after a failure has set a non-empty status.
            if (status.value.isNotEmpty()) item("status") { Note(status.value) }
            item("where", true) { Heading(stringResource(R.string.link_where)) }
            listOf(R.string.link_where_google, R.string.link_where_icloud, R.string.link_where_proton, R.string.link_where_outlook)
                .forEach { item(it) { Note(stringResource(it)) } }
        }
    }
}

/** Checks the address and adds it under the name the feed gives (its host without one); a failure shows why. */
fun addLinkScreenAdd(context: Context, busy: MutableState<Boolean>, status: MutableState<String>, url: MutableState<String>, nav: Nav, scope: CoroutineScope) {
    // Set before the coroutine starts, so the header button is disabled from the next
    // recomposition on.
    busy.value = true
    scope.launch {
        try {
            // The check and the account creation both run off the main thread, and an exception
            // from either lands in the catch below.
            val account = withContext(Dispatchers.IO) {
                val found = checkLink(context, url)
                // When the feed gives no name, the account is named after the link's host.
                addLinkAccount(context, found.name ?: Links.host(found.url), found)
            }
            // Reached only when both steps succeeded, so the bump and the screen swap happen only
            // for a created account.
            CalendarApp.bump()
            nav.swap { open(Screen.Link(account.name)) }
        } catch (e: Exception) {
            // On failure the user stays here with the typed address and the worded reason.
            status.value = Links.words(e)
        }
        // Outside the try, so busy is cleared after success and after failure alike.
        busy.value = false
    }
}

/** One link: its address, status and why the last sync failed, and removing it. */
@Composable
fun LinkScreen(nav: Nav, name: String) {
    val context = LocalContext.current
    // The Account is rebuilt only when the name changes.
    val account = remember(name) { Account(name, ACCOUNT_TYPE) }
    // Null when SyncStatus has no entry under this name yet.
    val status = SyncStatus.all.collectAsState().value[name]
    val asking = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Header(name, back = { nav.back() })
            PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
                // The address is read from the account itself through Accounts.server.
                item("address") { ListRow(Accounts.server(context, account)) }
                item("status") { ListRow(statusWords(status)) }
                // A null status still gets a status row but never a reason row.
                if (status != null && status.state == SyncStatus.State.Failed && status.message.isNotBlank()) item("why") { Quiet(status.message) }
                item("remove") {
                    // The button only opens the confirmation; removal happens in the action passed
                    // to Confirm.
                    BigButton(stringResource(R.string.link_remove), modifier = Modifier.padding(12.dp, Space.Section, 12.dp, 8.dp)) { asking.value = true }
                }
            }
        }
        // Drawn inside the Box after the column, so the confirmation lies over the list while
        // asking is true.
        if (asking.value) Confirm(name, stringResource(R.string.link_remove), asking, LinkScreenAccountAction(context, account, nav, asking, 0))
    }
}
