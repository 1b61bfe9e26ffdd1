/*
 * Builds the settings screens on one frame: SettingsPage puts a header with a back button over a
 * paged column of keyed rows and lays a DoneBar over them that shows nav.told. Screens collect
 * CalendarApp.prefs.settings as Compose state, and they write changes back through
 * CalendarApp.prefs.update with a copy of Settings, so rows recompose when the stored settings
 * change. Calendar and account lists are read again only when CalendarApp.changes emits a new
 * version. Menu rows open deeper screens with nav.open. The two screens that need a permission ask
 * for it with an activity-result launcher before they save.
 */
package app.kompakt.calendar.ui

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.R
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.of
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Place
import app.kompakt.calendar.store.Settings
import app.kompakt.calendar.syncAll
import java.time.DayOfWeek
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Minutes before an all-day event for a reminder [days] before it, at 9:00. */
fun allDayReminder(days: Int) = days * 1440 - 9 * 60

/** A settings row that opens [screen], with the setting's value as [detail]. */
@Composable
fun MenuRow(label: String, detail: String?, nav: Nav, screen: Screen) =
    ListRow(label, detail = detail, chevron = true, onClick = { nav.open(screen) })

/** A page under a header with a back button. */
@Composable
fun SettingsPage(title: String, nav: Nav, content: PagedScope.() -> Unit) = Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize()) {
        Header(title, back = { nav.back() })
        // weight(1f) gives the paged column all the height left under the header.
        PagedColumn(Modifier.fillMaxWidth().weight(1f), content = content)
    }
    // The DoneBar comes after the Column in the Box, so it draws over the bottom of the list;
    // tapping it clears nav.told, which hides it.
    DoneBar(nav.told, onClick = { nav.told = null }, Modifier.align(Alignment.BottomCenter))
}

/**
 * A function object over PagedScope that SettingsPage takes as its content; it holds State rather
 * than a Settings value, so each call reads the current settings.
 */
class SettingsMenuItems(
    private val accounts: List<Account>, private val calendars: List<Cal>, private val nav: Nav,
    private val settings: State<Settings>, private val context: Context,
) : (PagedScope) -> Unit {
    override fun invoke(scope: PagedScope) {
        // Read once per call, so every row built in this pass shows the same Settings.
        val s = settings.value
        fun onOff(on: Boolean) = of(if (on) R.string.on else R.string.off)
        // The count is the size of Doc.others(calendars) plus the accounts of ACCOUNT_TYPE; for
        // example 2 and 1 show "3".
        scope.item("accounts", false) { MenuRow(stringResource(R.string.settings_accounts), "${Doc.others(calendars).size + accounts.size}", nav, Screen.Accounts) }
        // Counts calendars whose id is not in s.hidden; 5 calendars with 2 hidden gives 3, which
        // picks the plural form and also fills its number.
        val shown = calendars.count { it.id !in s.hidden }
        scope.item("calendars", false) { MenuRow(stringResource(R.string.settings_calendars), pluralStringResource(R.plurals.settings_calendars_shown, shown, shown), nav, Screen.Calendars) }
        scope.item("reminders", false) { MenuRow("Default reminders", onOff(s.alerts), nav, Screen.Reminders) }
        scope.item("week", false) { MenuRow("Week starts on", Words.capital(Words.weekday(s.firstDay())), nav, Screen.WeekStart) }
        // Week numbers switch in place and write straight to prefs, with no sub-screen.
        scope.item("weeknumbers", false) { SwitchRow(stringResource(R.string.settings_week_numbers), s.weekNumbers) { v -> CalendarApp.prefs.update { it.copy(weekNumbers = v) } } }
        scope.item("birthdays", false) { MenuRow("Birthdays", onOff(s.birthdays), nav, Screen.Birthdays) }
        scope.item("places", false) { MenuRow("Places", of(if (s.lookUp) R.string.settings_places_looked_up else R.string.settings_places_as_typed), nav, Screen.PlacesSettings) }
        // Syncs the same calendar set that the accounts count uses, then sets nav.told so the
        // DoneBar shows the syncing message.
        scope.item("sync", false) { ListRow(stringResource(R.string.sync_now), onClick = { syncAll(context, Doc.others(calendars)); nav.told = Told(of(R.string.syncing_all)) }) }
        scope.item("typing", false) { MenuRow(stringResource(R.string.typing_help), null, nav, Screen.TypingHelp) }
        scope.item("about", false) { MenuRow("About", null, nav, Screen.About) }
    }
}

@Composable
fun SettingsScreen(nav: Nav) {
    val context = LocalContext.current
    val settings = CalendarApp.prefs.settings.collectAsState()
    val version by CalendarApp.changes.collectAsState()
    // Keyed on version, so the phone's calendars are queried again only after a change is
    // signalled, not on every recomposition.
    val calendars = remember(version) { CalendarApp.phone.calendars() }
    val accounts = remember(version) { AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).toList() }
    // The menu gets the settings State itself, so it reads the latest value each time it is
    // invoked.
    SettingsPage(stringResource(R.string.settings), nav, SettingsMenuItems(accounts, calendars, nav, settings, context))
}

/** Every calendar with a switch to show or hide it, by account, under the row naming where new events go. */
@Composable
fun CalendarsScreen(nav: Nav) {
    val settings = CalendarApp.prefs.settings.collectAsState()
    val version by CalendarApp.changes.collectAsState()
    val calendars = remember(version) { CalendarApp.phone.calendars() }
    // The chosen id comes from FileImport.defaultCalendar, which is given the full calendar list
    // and the current settings.
    val chosen = FileImport.defaultCalendar(calendars, settings.value)
    SettingsPage(stringResource(R.string.settings_calendars), nav) {
        // firstOrNull passes null to the row when no listed calendar has the chosen id.
        item("default") { newEventsGoToRow(calendars.firstOrNull { it.id == chosen }, nav) }
        // A header row is added whenever the account line changes.
        var last: String? = null
        // Grouping follows list order: a heading is added only when a calendar's header line
        // differs from the one before it.
        for (calendar in calendars) {
            // Own calendars show the account alone, local ones who keeps them, and others
            // "account · keeper".
            val header = when {
                calendar.ours -> calendar.account
                calendar.local -> calendar.keeper
                else -> calendar.account + " \u00b7 " + calendar.keeper
            }
            // For example, an own calendar under account "a@x" gets the heading "a@x", while
            // another calendar under that account kept by "K" gets "a@x · K".
            if (header != last) {
                item("h$header") { Heading(header) }
                last = header
            }
            item(calendar.id) { CalendarSwitchRow(calendar, settings, 1).Content() }
        }
    }
}

/** The writable calendars to choose where new events go. */
@Composable
fun DefaultCalendarScreen(nav: Nav) {
    val s by CalendarApp.prefs.settings.collectAsState()
    // remember has no key here, unlike the other screens, so the writable list is read once while
    // this screen stays composed.
    val calendars = remember { CalendarApp.phone.calendars().filter { it.writable } }
    // The choice is worked out from the writable calendars only, so each radio row compares
    // against that result.
    val chosen = FileImport.defaultCalendar(calendars, s)
    SettingsPage(stringResource(R.string.new_events_go_to), nav) {
        calendars.forEach { cal -> item(cal.id) { DefaultCalendarRadio(cal, chosen, nav).Content() } }
    }
}

/** The reminders new events get, and how reminders come. */
@Composable
fun RemindersScreen(nav: Nav) {
    val s by CalendarApp.prefs.settings.collectAsState()
    fun update(block: (Settings) -> Settings) = CalendarApp.prefs.update(block)
    SettingsPage(stringResource(R.string.settings_reminders), nav) {
        // The same Doc.reminderWords renders both rows; its second argument says whether the value
        // is an all-day reminder.
        item("timed") { MenuRow(stringResource(R.string.reminders_new_events), Doc.reminderWords(s.reminder, false), nav, Screen.ReminderChoice(false)) }
        item("allday") { MenuRow(stringResource(R.string.reminders_new_all_day), Doc.reminderWords(s.allDayReminder, true), nav, Screen.ReminderChoice(true)) }
        // Turning alerts off only copies the alerts flag, so the stored vibrate and sound values
        // stay as they were while their rows are hidden.
        item("alerts") { SwitchRow(stringResource(R.string.reminders_show), s.alerts, stringResource(R.string.reminders_show_line)) { a -> update { it.copy(alerts = a) } } }
        // Vibration and sound rows only show while alerts are on.
        if (s.alerts) {
            item("buzz") { SwitchRow(stringResource(R.string.reminders_buzz), s.vibrate) { v -> update { it.copy(vibrate = v) } } }
            item("sound") { SwitchRow(stringResource(R.string.reminders_sound), s.sound) { v -> update { it.copy(sound = v) } } }
        }
        item("note") { Quiet(stringResource(R.string.reminders_note)) }
    }
}

/** The reminder new timed or all-day events get; choosing one goes back. */
@Composable
fun ReminderChoiceScreen(nav: Nav, allDay: Boolean) {
    val s by CalendarApp.prefs.settings.collectAsState()
    // All-day choices come from allDayReminder: 1 day gives 1440 - 540 = 900 minutes before the
    // event's start, 2 days gives 2340 and 7 days gives 9540. Timed choices are plain minutes up
    // to 1440.
    val numbers = if (allDay) listOf(-1, allDayReminder(1), allDayReminder(2), allDayReminder(7))
        else listOf(-1, 0, 5, 10, 15, 30, 60, 120, 1440)
    val title = stringResource(if (allDay) R.string.reminders_new_all_day else R.string.reminders_new_events)
    // The current value handed to the choice rows is the all-day or the timed reminder, matching
    // the list.
    SettingsPage(title, nav, ReminderChoiceItems(numbers, allDay, if (allDay) s.allDayReminder else s.reminder, nav))
}

@Composable
fun WeekStartScreen(nav: Nav) {
    val settings = CalendarApp.prefs.settings.collectAsState()
    SettingsPage(stringResource(R.string.settings_week_starts), nav) {
        // DayOfWeek.entries runs Monday to Sunday; each day is keyed by its number, 1 to 7, and
        // passed with its capitalised name and that number to BirthdayReminderRow, whose result is
        // then invoked.
        for (day in DayOfWeek.entries) item(day.value) { BirthdayReminderRow(Words.capital(Words.weekday(day)), day.value, nav, settings)() }
    }
}

/** Place look-up on or off, and the area searches start from. */
@Composable
fun PlacesSettingsScreen(nav: Nav) {
    val s by CalendarApp.prefs.settings.collectAsState()
    // The store name fills the first argument of both note strings below.
    val store = stringResource(R.string.store_name)
    SettingsPage(stringResource(R.string.settings_places), nav) {
        item("look") { SwitchRow(stringResource(R.string.places_look_up), s.lookUp, stringResource(R.string.places_look_up_line)) { l -> CalendarApp.prefs.update { it.copy(lookUp = l) } } }
        // A blank home name shows the phone-location text instead.
        item("home") { MenuRow(stringResource(R.string.places_near), s.homeName.ifBlank { stringResource(R.string.places_where_phone_is) }, nav, Screen.HomeArea) }
        item("p1") { Quiet(stringResource(R.string.places_note_1, store)) }
        item("p2") { Quiet(stringResource(R.string.places_note_2, store)) }
    }
}

/** Where the phone is, or a town found in the places that ship with the app. */
@Composable
fun HomeAreaScreen(nav: Nav) {
    val context = LocalContext.current
    val settings = CalendarApp.prefs.settings.collectAsState()
    // rememberSaveable keeps the typed query across configuration changes, starting from the
    // stored home name.
    val query = rememberSaveable { mutableStateOf(settings.value.homeName) }
    val found = remember { mutableStateOf(emptyList<Place>()) }
    val status = remember { mutableStateOf("") }
    // Keyed on the query text, so each edit cancels the running search and starts HomeAreaSearch
    // again with the new text.
    LaunchedEffect(query.value) { HomeAreaSearch(query, settings, found, status).run() }
    fun here() {
        // A blank homeName is what marks "where the phone is": the radio row below and the Places
        // screen both test for blank; NaN clears the stored coordinates.
        CalendarApp.prefs.update { it.copy(homeName = "", homeLat = Double.NaN, homeLon = Double.NaN) }
        nav.back()
    }
    // The phone's rough location is asked for first; the choice is kept whatever the answer.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { here() }
    Column(Modifier.fillMaxSize()) {
        SearchHeader(query.value, { query.value = it }, stringResource(R.string.places_near), { nav.back() })
        StatusLine(status.value)
        PagedLazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            item("here") {
                RadioRow(stringResource(R.string.places_where_phone_is), settings.value.homeName.isBlank()) {
                    // With coarse location already granted the choice is saved at once; otherwise
                    // the launcher asks, and its callback saves either way.
                    if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) here()
                    else ask.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
            }
            // Town rows are keyed by position ("town0", "town1", ...), so keys are reused when a
            // new search replaces the list.
            items(found.value.size, { "town$it" }) { with(HomeAreaItem(found, nav)) { Item(it) } }
        }
    }
}

/** Contacts' birthdays as a calendar, and their reminder. */
@Composable
fun BirthdaysScreen(nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = CalendarApp.prefs.settings.collectAsState()
    // Why birthdays are still off, shown under the switch.
    val pending = remember { mutableStateOf("") }
    // Runs birthdaysRefresh on the IO dispatcher in the screen's coroutine scope, so the work is
    // cancelled when this screen leaves composition.
    fun refresh() = scope.launch(Dispatchers.IO) { birthdaysRefresh(context) }
    fun save(on: Boolean) {
        // Clears any refusal message first, so a later successful save doesn't keep showing it.
        pending.value = ""
        CalendarApp.prefs.update { it.copy(birthdays = on) }
        // Both turning birthdays on and turning them off launch a refresh after the setting is
        // stored.
        refresh()
    }
    // Only a granted access saves and refreshes; a refusal leaves birthdays off and says why.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) save(true) else pending.value = "Birthdays need access to your contacts."
    }
    SettingsPage(stringResource(R.string.birthdays_title), nav) {
        item("why", content = ComposableSingletonsMoreKt.lambda_1)
        item("show") {
            // An empty pending text becomes null, so the switch gets no extra line until a refusal
            // sets one.
            SwitchRow(stringResource(R.string.birthdays_title), settings.value.birthdays, pending.value.ifEmpty { null }) { wants ->
                // Turning birthdays on first asks for contacts access when it is missing; turning
                // them off needs no permission.
                if (wants && context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                    ask.launch(Manifest.permission.READ_CONTACTS)
                else save(wants)
            }
        }
        // The header and reminder rows exist only while birthdays are on.
        if (settings.value.birthdays) {
            item("h", content = ComposableSingletonsMoreKt.lambda_2)
            // The same four values as the all-day reminder choices, keyed "r-1", "r900", "r2340"
            // and "r9540".
            for (number in listOf(-1, allDayReminder(1), allDayReminder(2), allDayReminder(7)))
                item("r$number") { BirthdayReminderRow(number, scope, context, settings)() }
        }
    }
}
