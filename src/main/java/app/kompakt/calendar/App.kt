/*
 * Decides what the app's root shows. While either calendar permission is missing, it shows the
 * welcome screen, with actions to request access or open the app's system settings; once both are
 * granted, it shows the navigation stack. A LaunchedEffect keyed on Resumes.count rechecks access
 * after each resume. On the first grant it handles any waiting intent, syncs calendars and starts
 * Planner on a background thread. All content gets a touch slop of at least TAP_DRIFT, and Screens
 * composes only the top of nav.stack while keeping the saved state of the screens beneath it.
 */
package app.kompakt.calendar

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.dp
import app.kompakt.calendar.ui.*
import kotlin.concurrent.thread
import kotlin.math.max

/** Finger movement that still counts as a tap. */
val TAP_DRIFT = 13.dp

/** The app: one full-screen white surface, showing the welcome screen until calendar access is granted. */
@Composable
fun App(nav: Nav) {
    val context = LocalContext.current
    // Whether both calendar permissions are granted.
    var ready by remember {
        // Computed once, when App first enters composition; later changes are picked up only by
        // the resume effect below.
        mutableStateOf(
            context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Passed to WelcomeScreen as its third argument, next to the action that opens the app's
    // system settings page.
    var denied by remember { mutableStateOf(false) }
    val activity = context as? Activity
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        // A refusal the system no longer asks about leaves only the settings way.
        if (!granted.values.all { it })
            // Only READ_CALENDAR's rationale is consulted. If the context is not an Activity, the
            // null result still differs from true, so denied becomes true.
            denied = activity?.shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR) != true
    }
    // Access may also be granted from the system settings, so each resume checks again.
    val seen = Resumes.count.collectAsState().value
    // Runs on first composition and again whenever the resume count changes. Once ready is true,
    // every later run does nothing.
    LaunchedEffect(seen) {
        if (!ready) {
            val allowed = context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
            if (allowed) {
                ready = true
                denied = false
                CalendarApp.bump()
                (activity as? MainActivity)?.let { host ->
                    host.waiting?.let { intent -> host.waiting = null; host.handle(intent) }
                    // The waiting intent is cleared before it is handled, and only then are
                    // calendars synced. runCatching keeps a failing sync from stopping Planner
                    // from starting.
                    runCatching { syncAll(host, Doc.others(CalendarApp.phone.calendars())) }
                    val app = host.applicationContext
                    // Planner runs on its own thread with the application context rather than the
                    // activity.
                    thread { Planner.run(app, keepWatching = true) }
                }
            }
        }
    }
    // A finger may drift up to TAP_DRIFT before a press turns into a drag.
    val scaled = LocalViewConfiguration.current
    val slop = with(LocalDensity.current) { TAP_DRIFT.toPx() }
    // Rebuilt only when the platform configuration or the density changes, so the same wrapper is
    // reused across recompositions.
    val morePatient = remember(scaled, slop) {
        object : ViewConfiguration by scaled {
            /**
             * Everything else is delegated to the platform configuration. For example, at density
             * 2.0 TAP_DRIFT is 26px, so a system slop of 16px becomes 26px, while a slop of 30px
             * stays 30px.
             */
            override val touchSlop = max(scaled.touchSlop, slop)
        }
    }
    // Every screen below, including the whole navigation stack, sees the widened slop.
    CompositionLocalProvider(LocalViewConfiguration provides morePatient) {
        Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .systemBarsPadding()
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        if (!ready)
            WelcomeScreen(
                { ask.launch(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)) },
                {
                    context.startActivity(
                        Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        )
                    )
                },
                denied,
            )
        else
            Screens(nav)
    }}
}

/** Every screen rests in its saved state while another is pressed over it. */
@Composable
fun Screens(nav: Nav) {
    val pressed = nav.stack
    val above = pressed.size > 1                       // a screen is open over another
    BackHandler(above) { nav.swap {} }                 // back closes the top screen
    val holder = rememberSaveableStateHolder()
    // The screen at depth i is keyed as "i hash". The same screen at two depths gets separate
    // state, and an equal screen at the same depth reuses its state.
    val keys = pressed.mapIndexed { i, screen -> "$i ${screen.hashCode()}" }
    // Holds the keys seen at the last composition, so keys can be compared once screens leave the
    // stack.
    val shown = remember { mutableSetOf<Any>() }
    // Saved state of screens that left the stack is dropped, so the holder doesn't grow with every push.
    fun keep() {
        // For example, if shown is {"0 a", "1 b"} and a pop leaves keys as ["0 a"], then "1 b" is
        // removed from the holder and shown shrinks to {"0 a"}.
        shown.filterNot { it in keys }.forEach { holder.removeState(it) }
        shown.retainAll(keys.toSet())
        shown.addAll(keys)
    }
    // Runs after each successful composition, so stale state is removed only after the new top
    // screen has composed.
    SideEffect(::keep)
    // Only the top screen is composed. Lower screens keep their state in the holder until they are
    // on top again.
    holder.SaveableStateProvider(keys.last()) { when (val top = nav.top) {
        // Welcome shows the month view here because this branch is reached only once access is
        // granted.
        Screen.Welcome, Screen.Month -> MonthScreen(nav)
        Screen.Upcoming -> UpcomingScreen(nav)
        is Screen.Week -> WeekScreen(nav, top.start)
        Screen.Search -> SearchScreen(nav)
        Screen.Months -> MonthsScreen(nav)
        is Screen.Event -> EventScreen(nav, top)
        Screen.Edit -> EditScreen(nav)
        // Both pick screens share one composable, and the flag tells it whether the last day is
        // being picked.
        Screen.PickDay, Screen.PickLastDay -> PickDayScreen(nav, top == Screen.PickLastDay)
        Screen.PickTime -> PickTimeScreen(nav)
        Screen.PickRepeat -> PickRepeatScreen(nav)
        Screen.PickReminder -> PickReminderScreen(nav)
        Screen.PickReminderOther -> PickReminderOtherScreen(nav)
        Screen.PickCalendar -> PickCalendarScreen(nav)
        Screen.PickPlace -> PickPlaceScreen(nav)
        Screen.EditNotes -> EditNotesScreen(nav)
        Screen.Settings -> SettingsScreen(nav)
        Screen.Accounts -> AccountsScreen(nav)
        Screen.AddAccount -> AddAccountScreen(nav)
        is Screen.SignIn -> SignInScreen(nav, top.kind, top.again)
        is Screen.Account -> AccountScreen(nav, top.name)
        Screen.Calendars -> CalendarsScreen(nav)
        Screen.DefaultCalendar -> DefaultCalendarScreen(nav)
        Screen.Reminders -> RemindersScreen(nav)
        is Screen.ReminderChoice -> ReminderChoiceScreen(nav, top.allDay)
        Screen.WeekStart -> WeekStartScreen(nav)
        Screen.PlacesSettings -> PlacesSettingsScreen(nav)
        Screen.HomeArea -> HomeAreaScreen(nav)
        Screen.About -> AboutScreen(nav)
        Screen.Birthdays -> BirthdaysScreen(nav)
        is Screen.Document -> DocumentScreen(top.doc) { nav.swap {} }
        Screen.Coffee -> CoffeeScreen { nav.swap {} }
        Screen.TypingHelp -> TypingHelpScreen(nav)
        Screen.GoogleHelp -> GoogleHelpScreen(nav)
        is Screen.AddLink -> AddLinkScreen(nav, top.address)
        is Screen.Link -> LinkScreen(nav, top.name)
        Screen.Import -> ImportScreen(nav)
    } }
}
