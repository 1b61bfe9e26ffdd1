/*
 * Compose screens for the app's own sync accounts: the account list, the choice of a kind to add,
 * sign-in, one account's page, a sign-out sheet and help for Google calendars. Accounts are read
 * from AccountManager by ACCOUNT_TYPE and calendars from CalendarApp.phone; both lists are read
 * again only when CalendarApp.changes emits a new version. Sync states come from SyncStatus.all,
 * keyed by account name. Moves between screens go through Nav.open with a Screen value and
 * Nav.back, and the button, row and sheet actions are built by helper objects that are handed the
 * screen's state.
 */
package app.kompakt.calendar.ui

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import app.kompakt.calendar.of
import app.kompakt.calendar.sync.Accounts
import app.kompakt.calendar.sync.Links
import app.kompakt.calendar.sync.SyncStatus

/** The type of the app's own accounts. */
const val ACCOUNT_TYPE = "app.kompakt.calendar"

/** The sync state of an account in a few words. */
fun statusWords(status: SyncStatus.Status?): String = when (status?.state) {
    // The when works on status?.state, so a null status, meaning no entry for the account yet,
    // reaches the else branch and reads as waiting, just like any state not listed here.
    SyncStatus.State.Syncing -> of(R.string.status_syncing)
    SyncStatus.State.Synced -> of(R.string.status_synced)
    SyncStatus.State.WrongPassword -> of(R.string.status_wrong_password)
    SyncStatus.State.Offline -> of(R.string.offline_short)
    SyncStatus.State.Failed -> of(R.string.status_failed)
    else -> of(R.string.status_waiting)
}

/** The app's accounts and links with their status, the calendars other apps keep, and the add button. */
@Composable
fun AccountsScreen(nav: Nav) {
    val context = LocalContext.current
    // Each new version re-runs the remember(version) blocks below. Without that key, accounts and
    // calendars added or removed while the screen is open would not show.
    val version by CalendarApp.changes.collectAsState()
    val statuses by SyncStatus.all.collectAsState()
    val accounts = remember(version) { AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).toList() }
    val calendars = remember(version) { CalendarApp.phone.calendars() }
    // Link accounts are split off here so that each account appears in exactly one of the two
    // groups below.
    val linked = accounts.filter { Accounts.kind(context, it) == Accounts.Kind.Link }
    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.settings_accounts), back = { nav.back() })
        PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
            // An account shows under either its login or its link, never both.
            if (accounts.isNotEmpty()) item("h1", true) { Heading(stringResource(R.string.accounts_signed_in)) }
            // Each row's key is the account name. The link rows below add a "link:" prefix, which
            // keeps their keys apart from this group and from the fixed keys "h1", "h2" and "add".
            accounts.minus(linked).forEach { account ->
                item(account.name) {
                    // This uses the same fallback as the sync: an account with no "login" user
                    // data shows its account name.
                    val login = AccountManager.get(context).getUserData(account, "login") ?: account.name
                    ListRow(Accounts.kind(context, account).label, login + " \u00b7 " + statusWords(statuses[account.name]), chevron = true, onClick = LinkRowAction(nav, account, 1))
                }
            }
            linked.forEach { account ->
                item("link:" + account.name) {
                    // The detail is the feed's host plus the status, joined by a middle dot. For
                    // example, a link to a feed on cal.example.org that has synced reads as that
                    // host, a dot, and the synced text.
                    val detail = Links.host(Accounts.server(context, account)) + " \u00b7 " + statusWords(statuses[account.name])
                    ListRow(account.name, detail, chevron = true, onClick = LinkRowAction(nav, account, 0))
                }
            }
            // Calendars that are not ours, one row per account and keeper.
            val others = calendars.filterNot { it.ours }.groupBy { it.account to it.keeper }
            // Grouping by the (account, keeper) pair collapses calendars. For example, three
            // calendars of one account kept by the same app give a single row.
            if (others.isNotEmpty()) item("h2", true) { Heading(stringResource(R.string.accounts_other_apps)) }
            others.keys.forEach { (account, keeper) -> item("o$account$keeper") { ListRow(keeper, subtitle = account) } }
            // The button stands out while there is no account yet.
            item("add") {
                BigButton(stringResource(R.string.add_account), accounts.isEmpty(), Modifier.padding(12.dp, Space.Section, 12.dp, 8.dp)) { nav.open(Screen.AddAccount) }
            }
        }
    }
}

/** The kinds of account that can be added, and a note on the accounts other apps already sync. */
@Composable
fun AddAccountScreen(nav: Nav) {
    // Only accounts that other apps sync are kept, so calendars that are ours or local are left
    // out. This is computed once when the screen is entered, with no key.
    val others = remember { CalendarApp.phone.calendars().filterNot { it.ours || it.local }.map { it.account }.distinct() }
    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.add_account), back = { nav.back() })
        PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
            item("icloud") { ListRow(Accounts.Kind.ICloud.label, chevron = true) { nav.open(Screen.SignIn(Accounts.Kind.ICloud)) } }
            item("google") { ListRow(Accounts.Kind.Google.label, chevron = true) { nav.open(Screen.GoogleHelp) } }
            item("other") { ListRow(Accounts.Kind.CalDav.label, chevron = true) { nav.open(Screen.SignIn(Accounts.Kind.CalDav)) } }
            item("link") { ListRow(stringResource(R.string.link_heading), chevron = true) { nav.open(Screen.AddLink("")) } }
            if (others.isNotEmpty()) item("davx") { AlreadyAddedNote(0, others).Content() }
        }
    }
}

/** Sign in to a server of [kind]; with [again], the account of that name only takes a new password. */
@Composable
fun SignInScreen(nav: Nav, kind: Accounts.Kind, again: String?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An account is only built when again is set, which is a re-sign-in. Otherwise existing stays
    // null and a new account is made.
    val existing = remember(again) { again?.let { Account(it, ACCOUNT_TYPE) } }
    // The login is prefilled from the existing account's user data. The server and password fields
    // always start empty.
    val login = remember { mutableStateOf(existing?.let { AccountManager.get(context).getUserData(it, "login") } ?: "") }
    val server = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val focusPw = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once, on first composition. It receives both focus requesters and
    // whether an account already exists.
    LaunchedEffect(Unit) { SignInFocus(existing, focusPw, focus).run() }
    // Only a new generic CalDAV account asks for a server. A re-sign-in keeps the account's
    // server, and the named services need none.
    val asksServer = kind == Accounts.Kind.CalDav && existing == null
    // Sign-in is ready only when nothing is in progress and the login and password are non-blank,
    // plus the server when it is asked for. For example, a new CalDAV account with a login and
    // password but a blank server is not ready.
    val ready = !busy.value && login.value.isNotBlank() && code.value.isNotBlank() && (!asksServer || server.value.isNotBlank())
    // The one a refusal is blamed on: the typed server, or the service.
    val who = if (asksServer) server.value.trim() else kind.label
    Column(Modifier.fillMaxSize()) {
        Header(kind.label, back = { nav.back() }) {
            SignInButton(existing, context, login, server, busy, status, kind, nav, code.value, who, scope, ready)()
        }
        PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Only one branch renders, so the item keys "1" to "4" can repeat between the branches
            // without clashing.
            when (kind) {
                Accounts.Kind.ICloud -> {
                    item("h", true) { Heading(stringResource(R.string.signin_icloud_heading)) }
                    item("1") { Note(stringResource(R.string.signin_icloud_1)) }
                    item("2") { Note(stringResource(R.string.signin_icloud_2)) }
                    item("3") { Note(stringResource(R.string.signin_icloud_3, stringResource(R.string.store_name))) }
                }
                Accounts.Kind.Google -> {
                    item("h", true) { Heading(stringResource(R.string.signin_google_heading)) }
                    item("1") { Note(stringResource(R.string.signin_google_1)) }
                    item("2") { Note(stringResource(R.string.signin_google_2, stringResource(R.string.store_name))) }
                    item("3") { Note(stringResource(R.string.signin_google_3)) }
                    item("4") { Quiet(stringResource(R.string.signin_google_note)) }
                }
                else -> item("1") { Note(stringResource(R.string.signin_caldav_note)) }
            }
            item("login") {
                InputField(login.value, { login.value = it }, "", label = stringResource(R.string.signin_user), keyboardType = KeyboardType.Email,
                    capitalization = KeyboardCapitalization.None, focus = focus)
            }
            item("password") {
                InputField(code.value, { code.value = it }, "", label = stringResource(R.string.account_app_password),
                    focus = focusPw, secret = true)
            }
            // The server field comes last when it is shown, so its keyboard action is Done.
            if (asksServer) item("server") {
                InputField(server.value, { server.value = it }, "caldav.example.com", label = stringResource(R.string.signin_server), keyboardType = KeyboardType.Uri,
                    capitalization = KeyboardCapitalization.None, imeAction = ImeAction.Done)
            }
            // The status state is handed to the sign-in button above, and it shows here only once
            // it is non-empty.
            if (status.value.isNotEmpty()) item("status") { Note(status.value) }
        }
    }
}

/** One account: its login, status, calendars shown or hidden, a new password, and signing out. */
@Composable
fun AccountScreen(nav: Nav, name: String) {
    val context = LocalContext.current
    val account = remember(name) { Account(name, ACCOUNT_TYPE) }
    val version by CalendarApp.changes.collectAsState()
    // The value is null while SyncStatus holds nothing under this name.
    val status = SyncStatus.all.collectAsState().value[name]
    // This keeps only the calendars that are ours and belong to this account, read again on each
    // new version.
    val calendars = remember(version) { CalendarApp.phone.calendars().filter { it.ours && it.account == name } }
    val settings = CalendarApp.prefs.settings.collectAsState()
    val asking = remember { mutableStateOf(false) }
    // The Box lets the Confirm sheet, which is drawn after the Column, lie over the page while
    // asking is true.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Header(name, back = { nav.back() })
            PagedColumn(Modifier.fillMaxWidth().weight(1f), content = LinkScreenItems(status, calendars, context, account, settings, nav, asking))
        }
        if (asking.value) Confirm(name, stringResource(R.string.sign_out), asking, LinkScreenAccountAction(context, account, nav, asking, 1))
    }
}

/** Asks before [action] takes an account off the device; cancel only closes the sheet. */
@Composable
fun Confirm(title: String, label: String, asking: MutableState<Boolean>, action: () -> Unit) =
    Sheet(title, null, { asking.value = false }) {
        // Cancel and dismissing the sheet both only clear asking. The account is touched only
        // through action.
        BigButton(label, onClick = action)
        BigButton(stringResource(R.string.cancel), true) { asking.value = false }
    }

/** How Google calendars come in through a sync app; the button opens it, or the account settings without it. */
@Composable
fun GoogleHelpScreen(nav: Nav) {
    val context = LocalContext.current
    // The sync app is the one that keeps Google accounts of its own type.
    val app = remember {
        // This looks for the first authenticator of this fixed account type and takes its
        // package's launch intent. The result is null when no such authenticator exists or its
        // package has no launch intent.
        AccountManager.get(context).authenticatorTypes.firstOrNull { it.type == "bitfire.at.davdroid.calralin" }
            ?.let { context.packageManager.getLaunchIntentForPackage(it.packageName) }
    }
    val settings = remember { Intent(Settings.ACTION_ADD_ACCOUNT) }
    // These are the account names of calendars not ours whose keeper is "Google", each listed
    // once.
    val google = remember { CalendarApp.phone.calendars().filter { !it.ours && it.keeper == "Google" }.map { it.account }.distinct() }
    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.signin_google_heading), back = { nav.back() })
        PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
            item("glyph") { GlyphIcon(Glyph.Calendar, 64.dp, Ink, Modifier.padding(start = Space.Margin, top = Space.Section)) }
            item("h0", true) { Heading(stringResource(R.string.google_calralin_heading)) }
            item("0") { Note(stringResource(R.string.google_calralin_1)) }
            if (google.isNotEmpty()) item("here") { AlreadyAddedNote(1, google).Content() }
            // The extra heading and note appear only when the sync app was found.
            if (app != null) {
                item("h1", true) { Heading(stringResource(R.string.google_more_heading)) }
                item("more") { Note(stringResource(R.string.google_more_why)) }
            }
            item("h2", true) { Heading(stringResource(R.string.google_set_up)) }
            // The first step's text depends on whether the sync app is present.
            item("1") { Note(stringResource(if (app == null) R.string.google_1_get else R.string.google_1_done)) }
            if (app == null) item("where") { Note(stringResource(R.string.google_where)) }
            // When the sync app is missing, the button's intent falls back to the system
            // add-account settings.
            item("button") { GoogleHelpButtons(app, context, app ?: settings, if (app == null) 0 else 1).Content() }
            // These four notes are keyed by their string resource ids, which are Int keys and so
            // stay apart from the String keys on this page.
            listOf(R.string.google_2, R.string.google_3, R.string.google_4, R.string.google_5).forEach { item(it) { Note(stringResource(it)) } }
            item("h3", true) { Heading(stringResource(R.string.google_changes)) }
            item("keep") { Note(stringResource(R.string.google_keep)) }
        }
    }
}
