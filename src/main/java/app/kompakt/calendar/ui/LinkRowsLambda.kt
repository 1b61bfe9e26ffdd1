/*
 * Renders one settings, account or event-editing row as composable content, chosen by an integer
 * id. The class is a plain Function2 over Composer and the changed flags, and invoke forwards both
 * to a @Composable lambda that calls Content. The three untyped slots item, states and nav carry
 * each row's inputs, and each id branch casts them to its own types. The secondary constructors
 * fix the slot order and id for two of those rows.
 */
package app.kompakt.calendar.ui

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import app.kompakt.calendar.R
import app.kompakt.calendar.model.Vague
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Draft
import app.kompakt.calendar.store.Settings
import app.kompakt.calendar.store.Source
import app.kompakt.calendar.sync.Links
import app.kompakt.calendar.sync.SyncStatus
import java.time.LocalDate

// Composable row content for the settings, account and edit screens; [id] picks the row.
internal class LinkRowsLambda(
    private val item: Any?,
    private val states: Any?,
    private val nav: Any?,
    private val id: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Places the arguments in the slot order that branch 10 reads: the account in item, the
     * context in states and the Nav in nav.
     */
    constructor(nav: Nav, context: Context, account: Account) : this(account, context, nav, 10)
    /**
     * Places the arguments in the slot order that branch 13 reads: the calendar list in item and
     * the settings state in states.
     */
    constructor(list: List<Cal>, nav: Nav, state: MutableState<Settings>) : this(list, state, nav, 13)

    override fun invoke(composer: Composer, changed: Int) {
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit).invoke(composer, changed)
    }

    // Written as a composable lambda so the Compose compiler supplies the composer and skipping.
    private val content: @Composable () -> Unit = { Content() }

    /**
     * Covers the unchecked generic casts in branches 7, 8, 9, 11 and 13 and in the else branch.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    private fun Content() {
        // Each id expects fixed runtime types in the three slots, and a mismatch throws
        // ClassCastException during composition. For example, id 0 needs an Account, a Map of
        // statuses and a Nav.
        when (id) {
            0 -> {
                val context = LocalContext.current
                val a = item as Account
                // getUserData returns null when the key is absent, so the null is replaced with an
                // empty string before it reaches Links.host.
                val server = AccountManager.get(context).getUserData(a, "server")
                // The status map is looked up by account name, and a missing entry passes null on
                // to Doc.statusWords.
                val detail = Links.host(server ?: "") + " \u00B7 " +
                    Doc.statusWords((states as Map<String, SyncStatus.Status>)[a.name])
                val nav = this.nav as Nav
                ListRow(a.name, onClick = {
                    nav.go(accountDest(a.name))
                }, more = true, subtitle = detail)
            }

            // This branch uses the nav slot for a LocalDate rather than a Nav.
            1 -> WhichDay(item as Editing, states as Vague, nav as LocalDate)

            2 -> {
                val editing = item as Editing
                val place = editing.place
                // The checks run in order: an active lookup wins, then a blank location, then a
                // place whose source is not Typed, which shows its name or its address when the
                // name is blank. Otherwise the typed location is shown, so a location "Cafe" with
                // a Typed place shows "Cafe".
                val where = if (editing.lookup == Lookup.Looking) {
                    stringResource(R.string.finding)
                } else {
                    val location = (states as Draft).location
                    if (location.isBlank()) {
                        stringResource(R.string.none)
                    } else if (place != null && place.source != Source.Typed) {
                        if (place.name.isBlank()) place.address else place.name
                    } else {
                        location
                    }
                }
                val label = stringResource(R.string.row_where)
                val nav = this.nav as Nav
                Fact(label, where, onClick = { nav.go(Dest.Where) })
            }

            3 -> {
                val label = stringResource(R.string.row_repeat)
                // When Words.repeat returns null for the rule, the row falls back to the never
                // text.
                val rule = Words.repeat((item as Editing).rule, states as LocalDate)
                    ?: stringResource(R.string.never)
                val nav = this.nav as Nav
                Fact(label, rule, onClick = { nav.go(Dest.Repeat) })
            }

            4 -> {
                val cal = item as Cal
                val editing = states as Editing
                val nav = this.nav as Nav
                // The row is selected only when this calendar's id equals the draft's calendarId,
                // and a click picks the calendar and then navigates back.
                RadioRow(cal.name, cal.id == editing.draft.calendarId, {
                    editing.pickCalendar(cal)
                    nav.back()
                })
            }

            5 -> {
                val label = stringResource(R.string.never)
                // A null current rule marks the never option as selected, and choosing it clears
                // the rule.
                val selected = (item as String?) == null
                val editing = states as Editing
                val nav = this.nav as Nav
                RadioRow(label, selected, {
                    editing.rule = null
                    nav.back()
                })
            }

            6 -> {
                // This row is always shown selected, and clicking it only navigates back.
                val label = Words.repeat(item as String?, states as LocalDate)
                    ?: stringResource(R.string.repeat_as_set)
                val nav = this.nav as Nav
                RadioRow(label, true, { nav.back() })
            }

            7 -> {
                val label = stringResource(R.string.pick_all_day)
                val draft = item as Draft
                val editing = states as Editing
                val state = nav as MutableState<Boolean>
                // Each toggle passes the draft, the new value and the flag state from the nav slot
                // to setAllDay.
                SwitchRow(label, draft.allDay, onCheckedChange = { allDay: Boolean ->
                    editing.setAllDay(draft, allDay, state)
                })
            }

            8 -> {
                val label = stringResource(R.string.none)
                // The none option counts as selected exactly when the reminder list is empty.
                val empty = (item as List<*>).isEmpty()
                val editing = states as Editing
                val state = nav as MutableState<Boolean>
                RadioRow(label, empty, { editing.clearReminders(state) })
            }

            9 -> {
                val heights = states as HashMap<Any, Int>
                val version = nav as MutableIntState
                for (row in item as ArrayList<PagedScope.Row>) {
                    // key ties each row's composition and effect to row.key, so a reordered row
                    // keeps its state instead of being recreated.
                    key(row.key) {
                        // The effect is disposed when the row leaves composition or when its key
                        // or the map changes, and it then drops the stale height.
                        DisposableEffect(heights, row.key) {
                            onDispose { heights.remove(row.key) }
                        }
                        Column(Modifier.fillMaxWidth().onPlaced { coordinates ->
                            heights[row.key] = coordinates.size.height
                            version.intValue++
                        }) {
                            row.content()
                        }
                    }
                }
            }

            10 -> {
                val nav = this.nav as Nav
                val context = states as Context
                val account = item as Account
                ListRow(stringResource(R.string.account_app_password), stringResource(R.string.account_change), onClick = {
                    nav.go(googleDest(context, account))
                }, more = true)
            }

            11 -> {
                val p = item as Pair<String, String>
                // Only an exact match of this name makes the row clickable and sets more.
                val app = p.second == "DAVx\u2075"
                val accounts = states as List<Cal>
                // The accounts list must be non-empty, because first() decides between the local
                // and the named form.
                val title = if (accounts.first().local) "Calralin" else p.second
                // For local calendars, the subtitle joins each calendar's account with a comma;
                // accounts a and b give "a, b".
                val accts = if (accounts.first().local) accounts.joinToString(", ") { it.account } else p.first
                val nav = this.nav as Nav
                ListRow(title, subtitle = accts, more = app, onClick = if (app) ({
                    nav.go(Dest.Davx)
                }) else null)
            }

            12 -> {
                val title = stringResource(R.string.settings_accounts)
                val size = (item as List<*>).size
                // The detail adds the size of the item list to the count from Doc.others; two
                // accounts plus one other show 3.
                val detail = Doc.others(states as List<Cal>).size + size
                val nav = this.nav as Nav
                ListRow(title, detail = detail.toString(), more = true, onClick = {
                    nav.go(Dest.Accounts)
                })
            }

            13 -> {
                val title = stringResource(R.string.settings_calendars)
                val settings = states as MutableState<Settings>
                // Only calendars whose id is not in the hidden set count, so five calendars with
                // two hidden give 3, which serves as both the plural quantity and the format
                // argument.
                val shown = (item as List<Cal>).count { it.id !in settings.value.hidden }
                val detail = pluralStringResource(R.plurals.settings_calendars_shown, shown, shown)
                val nav = this.nav as Nav
                ListRow(title, detail = detail, more = true, onClick = {
                    nav.go(Dest.Calendars)
                })
            }

            else -> {
                // Any id not listed above, for example 14, lands here with yet another slot order:
                // the Context in item, the accounts in states and the flag state in nav.
                val context = item as Context
                val list = states as List<Account>
                val state = nav as MutableState<Boolean>
                ListRow(stringResource(R.string.sync_now), onClick = {
                    Links.syncNow(context, list, state)
                })
            }
        }
    }
}
