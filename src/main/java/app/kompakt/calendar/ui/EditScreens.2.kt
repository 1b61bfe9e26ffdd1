/*
 * Compose screens for creating or editing the one event held in nav.editing: the main edit screen,
 * where a line is typed and summarised or a form of rows is shown, and the picker screens that
 * each row opens. Every screen reads and changes the same Editing object, mostly through its
 * setters, and returns with nav.back(); when nav.editing is null, a screen goes back at once and
 * draws nothing. The main screen remembers the draft as it was first opened, so it can tell on
 * leaving whether to ask about discarding. It reruns the place lookup whenever the typed place
 * words change, and saves through saveEdit in a coroutine.
 */
package app.kompakt.calendar.ui

import android.Manifest
import android.content.pm.PackageManager
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.R
import app.kompakt.calendar.model.Vague
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Place
import app.kompakt.calendar.store.Places
import app.kompakt.calendar.store.Source

import com.calralin.mmd.components.text.TextMMD

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale

import kotlinx.coroutines.launch

/** Typing examples and the string that explains each one. */
val TYPING_HELP = listOf(
    "Lunch with Sam Friday at noon" to R.string.help_noon,
    "Dentist tomorrow at 3" to R.string.help_afternoon,
    "Meeting 9-10:30am" to R.string.help_from_to,
    "Call Mom in 2 hours" to R.string.help_in_hours,
    "Coffee next week" to R.string.help_next_week,
    "Party this weekend" to R.string.help_weekend,
    "Run for 45 minutes" to R.string.help_length,
    "at McDonald's" to R.string.help_chain,
    "at Steve's" to R.string.help_contact,
    "Yoga every Tuesday" to R.string.help_weekly,
    "every other Monday" to R.string.help_every_other,
    "every weekday until Dec 20" to R.string.help_until,
    "Sam's birthday on 5/16" to R.string.help_birthday,
    "Trip from August 9-18" to R.string.help_trip,
    "remind me 1 hour before" to R.string.help_remind,
    "no reminder" to R.string.help_no_reminder,
    "/work or #work" to R.string.help_calendar,
    "\"Wacky Wednesday\" on Tuesday" to R.string.help_quotes,
)

/** Edit an event: either the line you type or the title, with a preview or the form below. */
@Composable
fun EditScreen(nav: Nav) {
    val editing = nav.editing
    // With no event being edited there is nothing to show. The back step runs as an effect rather
    // than during composition, and the early return keeps the code below from reading a null
    // editing.
    if (editing == null) { LaunchedEffect(Unit) { nav.back() }; return }
    val ctx = LocalContext.current
    val settings by CalendarApp.instance.prefs.settings.collectAsState()
    val calendars = remember { CalendarApp.instance.phone.calendars() }
    val today = rememberToday()
    val is24 = DateFormat.is24HourFormat(ctx)
    val titleFocus = remember { FocusRequester() }
    val focus = LocalFocusManager.current

    // The preview is shown at first only in typing mode with nothing typed yet, so the
    // introduction and the link to the examples appear. Typing, and the callback passed to
    // TypeBox, change it afterwards.
    val showPreview = remember { mutableStateOf(editing.quick && editing.text.isEmpty()) }
    val leaving = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The draft as it was when the screen opened. leave() compares the current draft with it using
    // ==, so closing without a question depends on every field matching.
    val opening = remember { editing.draft }
    LaunchedEffect(Unit) { titleFocus.requestFocus() }

    // Places are settled once the question was asked before or a location permission is granted.
    val placesSettled = remember {
        // The check runs once, when the screen is first composed. The launcher callback below is
        // what flips it later.
        mutableStateOf(
            CalendarApp.instance.prefs.p.getLong("askedPlaces", 0L) != 0L ||
                Doc.PERMISSIONS.any { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        )
    }
    // The callback's argument (granted or not) is ignored. Only the fact that the question was
    // answered is recorded.
    val askPlaces = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // The question counts as settled whether the permission was granted or refused, so the
        // place search goes on either way, and it is not asked again.
        CalendarApp.prefs.p.edit().putLong("askedPlaces", 1L).apply()
        // Changing this key restarts the LaunchedEffect below, so a lookup held back by the open
        // question runs as soon as it is answered.
        placesSettled.value = true
    }
    // The effect restarts when the typed place words change or the permission question is settled.
    // Compose cancels the lookup that is still running before it starts the new one.
    LaunchedEffect(editing.placeWords, placesSettled.value) {
        lookUpPlace(editing, placesSettled, ctx, settings)
    }

    // Close at once when nothing changed, otherwise ask whether to discard.
    fun leave() {
        // Form mode on an existing event, or with no typed text, judges changes by the draft and
        // the repeat rule alone.
        if (!editing.quick) {
            val eventId = editing.eventId
            if (eventId != null || editing.text.isBlank()) {
                // Only a whole existing series opens with its own rule. A new event, or one opened
                // as a single instance, starts from null, so any repeat set there counts as a
                // change.
                val openingRule = if (eventId != null && editing.instanceBegin == null) opening.rrule else null
                // Example: a series opened and left as it was gives equal drafts and rules, so it
                // closes. Changing the title alone makes leaving true, and the discard sheet
                // shows.
                if (editing.draft == opening && editing.rule == openingRule) nav.closeEditing()
                else leaving.value = true
                return
            }
        }
        // Typing mode, or a new event in form mode after text was typed, closes without asking
        // only when the text is blank and the draft is unchanged. Any typed text brings up the
        // question.
        if (editing.text.isBlank() && editing.draft == opening) nav.closeEditing()
        else leaving.value = true
    }

    // The handler is off while the discard sheet is up, so a back press then is not turned into
    // another call to leave().
    BackHandler(enabled = !leaving.value) { leave() }
    // The calendar this event is written to.
    val calendar = calendars.firstOrNull { it.id == editing.draft.calendarId }
    // Saving needs no save already running. For a typed line it also needs some text. Without a
    // calendar it tells to choose one.
    val canSave = !saving.value && (!editing.quick || editing.text.isNotBlank())
    // stringResource can only be called during composition, so the message is read here for the
    // click handler below to use.
    val chooseFirst = stringResource(R.string.choose_calendar_first)
    // The choice between typing and the form is kept for the next new event.
    val fillIn = if (english()) "fillIn" else "fillInOther"
    Box(
        Modifier
            .fillMaxSize()
            ,
        contentAlignment = Alignment.TopStart,
    ) {
    // The column holds the header, the title or typed line, the status line, and then the preview
    // or the form rows.
    Column(
        Modifier
            .fillMaxSize()
            ,
    ) {
        Header(
            if (editing.eventId == null) stringResource(R.string.new_event_title) else stringResource(R.string.edit_event),
            back = { leave() },
        ) {
            // Only a new event can switch between typing and the form. An existing event always
            // opens in whichever mode editing.quick already holds.
            if (editing.eventId == null) TextMMD(
                stringResource(if (editing.quick) R.string.mode_fill_in else R.string.mode_type),
                Modifier.clickable(role = Role.Button) {
                    // Switching modes reshows the preview only when going into typing mode with
                    // nothing typed. Otherwise the form rows stay visible.
                    editing.quick = !editing.quick
                    showPreview.value = editing.quick && editing.text.isEmpty()
                    CalendarApp.prefs.p.edit().putBoolean(fillIn, !editing.quick).apply()
                }.padding(end = 16.dp),
                fontSize = Type.Label,
                style = MaterialTheme.typography.titleMedium,
            )
            // The button is disabled through canSave while a save runs, or when typing mode has
            // only blank text.
            TextMMD(
                stringResource(R.string.save),
                Modifier.clickable(enabled = canSave, role = Role.Button) {
                    // With no matching calendar the tap only shows the message, and saving never
                    // starts.
                    val target = calendar ?: run { status.value = chooseFirst; return@clickable }
                    // Focus is cleared before saving. saving turns true so canSave disables the
                    // button until saveEdit returns.
                    focus.clearFocus()
                    saving.value = true
                    scope.launch {
                        // saveEdit returns null on success and a message to show otherwise.
                        val error = saveEdit(nav, editing, target)
                        if (error == null) nav.closeEditing()
                        else {
                            // On failure the button is enabled again and the error is shown.
                            // Hiding the preview makes the form rows appear under the typed line,
                            // so the fields can be checked before trying again.
                            saving.value = false
                            status.value = error
                            showPreview.value = false
                            titleFocus.requestFocus()
                        }
                    }
                },
                fontSize = Type.Label,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        if (editing.quick) {
            // The marks are turned into ranges that exclude their end, matching the until
            // operator. The fourth argument lets TypeBox set whether the preview is shown.
            TypeBox(editing.text, { editing.type(it, calendars, settings, focus) }, editing.marks.map { it.start until it.end },
                titleFocus,
                { showPreview.value = it },
                onDone = { focus.clearFocus() })
        } else {
            // In form mode the title is a plain multi-line field. Done only clears focus and does
            // not save.
            InputField(editing.draft.title, onValueChange = { editing.setTitle(it) },
                hint = stringResource(R.string.field_title), label = stringResource(R.string.field_title), singleLine = false,
                focus = titleFocus, imeAction = ImeAction.Done,
                onImeAction = { focus.clearFocus() })
        }
        // The status line shows the choose-calendar message or a save error. It stays empty until
        // one of them is set.
        StatusLine(status.value)
        // The preview needs both the flag and typing mode. In form mode the rows are always shown,
        // whatever the flag holds.
        if (showPreview.value && editing.quick) {
            Preview(editing, calendar, is24, today, onPick = { nav.open(Screen.TypingHelp) }, onAskPlaces = { askPlaces.launch(Manifest.permission.ACCESS_COARSE_LOCATION) })
        } else PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
            editRows(editing, today, nav, is24, calendar) { askPlaces.launch(Manifest.permission.ACCESS_COARSE_LOCATION) }
        }
    }
        // The sheet is the Box's last child, so it is drawn over the column. Dismissing it sets
        // leaving to false, which turns the back handler on again.
        if (leaving.value) Sheet(
            title = stringResource(if (editing.eventId == null) R.string.discard_event else R.string.discard_changes),
            subtitle = null,
            onDismiss = { leaving.value = false },
            content = { EditScreenLambda(nav, leaving) },
        )
    }
}

/**
 * The form's rows in their order on screen. Fixed keys stop rows that come and go from shifting
 * the state of the others. The all-day switch is always shown; the time row only for a timed event.
 */
fun PagedScope.editRows(editing: Editing, today: LocalDate, nav: Nav, is24: Boolean, calendar: Cal?, onAskPlaces: () -> Unit) {
    // draft is read once. The rows below show the values it held when the list was built.
    val draft = editing.draft
    item("day") { DayFact(draft, today, nav) }
    val vague = editing.vague
    // A vague day other than a month gets keys for choosing the exact day.
    if (vague != null && vague != Vague.Month) item("which") { WhichDay(editing, vague, today) }
    // The last-day row is shown only for all-day events. Timed events show the time row instead.
    if (draft.allDay) item("last") { LastDayFact(draft, today, nav) }
    // The settings are read when the switch is tapped, not taken from a composed state.
    item("allday") { SwitchRow(stringResource(R.string.pick_all_day), draft.allDay) { editing.setAllDay(it, CalendarApp.instance.prefs.settings.value) } }
    if (!draft.allDay) item("time") {
        Fact(stringResource(R.string.row_time), Words.range(draft.start.toLocalTime(), draft.end.toLocalTime(), is24), onClick = { nav.open(Screen.PickTime) })
    }
    // When no calendar matches the draft, the row asks for one to be chosen.
    item("cal") { Fact(stringResource(R.string.row_calendar), calendar?.name ?: stringResource(R.string.choose), onClick = { nav.open(Screen.PickCalendar) }) }
    item("where") {
        // While a lookup runs, the finding text replaces the location.
        val where = if (editing.lookup == Lookup.Looking) stringResource(R.string.finding) else draft.location.ifBlank { stringResource(R.string.none) }
        Fact(stringResource(R.string.row_where), where, onClick = { nav.open(Screen.PickPlace) })
    }
    // The permission question row appears only while the lookup is waiting on it. The choice
    // between matching places appears whenever Editing asks for one.
    if (editing.lookup == Lookup.Ask) item("askplaces") { AskPlaces(onAskPlaces) }
    if (editing.asks) item("whichplace") { WhichPlace(editing) { nav.open(Screen.PickPlace) } }
    item("repeat") {
        // When Words.repeat gives null, the row shows the word for never.
        Fact(stringResource(R.string.row_repeat), Words.repeat(editing.rule, today) ?: stringResource(R.string.never), onClick = { nav.open(Screen.PickRepeat) })
    }
    item("remind") { ReminderFact(draft, nav) }
    item("notes") { NotesFact(draft, nav) }
}

/**
 * What the typed line will save: a short introduction before typing, the place question,
 * a choice between matching places, or the title, time, place and details.
 */
@Composable
fun Preview(
    editing: Editing, calendar: Cal?, is24: Boolean, today: LocalDate,
    onPick: () -> Unit,
    onAskPlaces: () -> Unit,
) {
    // Before anything is typed, explain the line and link to the examples.
    if (editing.text.isBlank()) {
        // The introduction is cut to two lines with an ellipsis.
        TextMMD(
            stringResource(R.string.type_intro),
            Modifier.fillMaxWidth().padding(start = Space.Margin, top = 5.dp, end = Space.Margin, bottom = 3.dp),
            fontSize = Type.Small,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The parser only understands English.
        if (!english()) TextMMD(
            stringResource(R.string.type_english_only),
            Modifier.fillMaxWidth().padding(start = Space.Margin, end = Space.Margin, bottom = 3.dp),
            fontSize = Type.Small,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Tapping anywhere on the row, including the chevron, runs onPick. indication = null draws
        // no ripple.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    role = Role.Button,
                    onClick = onPick,
                )
                .padding(start = Space.Margin, end = Space.Margin),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextMMD(stringResource(R.string.typing_help), Modifier.weight(1f), fontSize = Type.Label, style = MaterialTheme.typography.titleMedium)
            Chevron(Modifier.padding(start = 12.dp))
        }
        // Before anything is typed, only the introduction and the help link are shown.
        return
    }
    // The permission question comes before any summary, so the place search can start once it is
    // answered.
    if (editing.lookup == Lookup.Ask) {
        AskPlaces(onClick = onAskPlaces)
        return
    }
    // A typed place with several matches: choose one right here.
    if (editing.asks && editing.place?.source == Source.Typed) {
        Column(Modifier.fillMaxWidth()) {
            // FileImport.whichWords gives the question shown above the choices. It receives the
            // full list, while only three choices are drawn below.
            TextMMD(
                FileImport.whichWords(editing.places),
                Modifier.padding(start = Space.Margin, top = 6.dp, end = Space.Margin, bottom = 2.dp),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
            )
            // At most three choices are shown here. Each gets the full list, so InlinePlace can
            // see whether their names match.
            editing.places.take(3).forEach { p ->
                InlinePlace(p, editing.places, onClick = { editing.choose(p) })
            }
        }
        return
    }
    Column(
        Modifier.fillMaxWidth().padding(start = Space.Margin, top = 2.dp, end = Space.Margin),
    ) {
        val draft = editing.draft
        // A blank title is shown as the no-title text rather than as an empty bold line.
        Line(if (draft.title.isBlank()) stringResource(R.string.no_title) else draft.title, true)
        // The start date's short words go into one of two templates: the all-day one, or the one
        // that adds the time range.
        val spanOfTime = Words.short(
            draft.start.toLocalDate(), today,
        ).let {
            when {
                draft.allDay -> stringResource(R.string.preview_all_day, it)
                else -> stringResource(R.string.preview_time, it, Words.range(draft.start.toLocalTime(), draft.end.toLocalTime(), is24))
            }
        }
        Line(spanOfTime)
        val spot = draft.location
        // Looking and Offline show the typed place words, or empty text when there are none. Found
        // prefers the chosen place's label over the stored location. None shows no place line at
        // all.
        when (editing.lookup) {
            Lookup.None -> {}
            Lookup.Looking -> Line(stringResource(R.string.preview_finding, editing.placeWords ?: ""))
            Lookup.Found -> Line(editing.place?.label ?: spot)
            Lookup.Offline -> Line(stringResource(R.string.preview_offline, editing.placeWords ?: ""))
            else -> Line(spot)
        }
        val repeats = Words.repeat(editing.rule, today)
        // Only the first reminder is summarised.
        val reminder = draft.reminders.firstOrNull()?.let { Doc.reminderWords(it, draft.allDay) }
        // Missing parts are dropped before joining with " · ". For example, a calendar named Home
        // with no repeat and no reminder gives just "Home". With all three missing, an empty line
        // is drawn.
        val detail = listOfNotNull(calendar?.name, repeats, reminder).joinToString(" · ")
        Line(detail)
    }
}

/** Explains why places need the location permission and offers to ask for it. */
@Composable
fun AskPlaces(onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // The store_name string is placed inside the explanation text.
        TextMMD(
            stringResource(R.string.ask_places_why, stringResource(R.string.store_name)),
            Modifier.fillMaxWidth().padding(start = Space.Margin, top = 5.dp, end = Space.Margin, bottom = 3.dp),
            fontSize = Type.Small,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The whole row is the button that runs onClick, with no ripple.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(start = Space.Margin, end = Space.Margin),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextMMD(stringResource(R.string.ask_places_allow), Modifier.weight(1f), fontSize = Type.Label, style = MaterialTheme.typography.titleMedium)
            Chevron(Modifier.padding(start = 12.dp))
        }
    }
}

/** One place choice. When all choices share a name, the street tells them apart. */
@Composable
fun InlinePlace(p: Place, all: List<Place>, onClick: () -> Unit) {
    // Only the first three names are compared, the same three that Preview shows. Case and outer
    // spaces are ignored.
    val names = all.take(3).map { it.name.trim().lowercase() }
    // allSame holds only when those names collapse to one and this place has a name.
    val allSame = names.distinct().size == 1 && p.name.isNotBlank()
    // The street is the part of the address before the first ", ". An address without a comma is
    // used whole.
    val street = p.address.substringBefore(", ").trim()
    // The order of the branches matters. Contacts keep their name and fall back to the street.
    // Places that all share a name are titled by their street, for example three places named
    // Bakery become "12 Main St", "4 Elm Rd" and so on. A blank name also falls back to the
    // street.
    val title = when {
        p.source == Source.Contact -> p.name.ifBlank { street }
        allSame && street.isNotEmpty() -> street
        p.name.isBlank() -> street
        else -> p.name
    }
    // Contacts and places used before get a label. Other places show their distance when metres is
    // known, and the street when it is not.
    val detail = when (p.source) {
        Source.Contact -> stringResource(R.string.place_contact)
        Source.Typed -> stringResource(R.string.place_used_before)
        else -> p.metres?.let { Places.far(it.toDouble()) } ?: street
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 40.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(start = Space.Margin, end = Space.Margin),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes the free width and is cut to one line. The detail keeps its own width on
        // the right.
        TextMMD(
            title,
            Modifier.weight(1f),
            fontSize = Type.Label,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )
        TextMMD(
            detail,
            Modifier.padding(start = 12.dp),
            fontSize = Type.Small,
            maxLines = 1,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    // Each choice is followed by a divider, including the last one.
    RowDivider()
}

/** One line of the preview. */
@Composable
fun Line(text: String, bold: Boolean = false) {
    // Bold lines use the label size, and the rest use the small size. Every line is cut to one
    // line with an ellipsis.
    TextMMD(
        text,
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        fontSize = if (bold) Type.Label else Type.Small,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** Whether the first system language is English. */
@Composable
fun english(): Boolean = LocalConfiguration.current.locales[0].language == "en"

/** Choose a writable calendar; hidden ones are left out unless the event is already in one. */
@Composable
fun PickCalendarScreen(nav: Nav) {
    val editing = nav.editing
    if (editing == null) { LaunchedEffect(Unit) { nav.back() }; return }
    val settings by CalendarApp.instance.prefs.settings.collectAsState()
    // Calendars are filtered once, when the screen opens. Read-only calendars are dropped, and
    // hidden ones too, except the calendar the draft is already in, so the current choice stays
    // visible.
    val available = remember { CalendarApp.instance.phone.calendars().filter { it.writable && !(settings.hidden.contains(it.id) && it.id != editing.draft.calendarId) } }
    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.row_calendar), back = { nav.back() })
        // With nothing to show, a quiet message appears above the empty list.
        if (available.isEmpty()) Quiet(stringResource(R.string.no_writable_calendar))
        PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
            available.forEach { c ->
                item {
                    // A calendar is marked chosen by comparing its id with the draft's calendarId.
                    // Tapping sets the calendar and returns right away.
                    ChoiceRow(c.name, null, c.id == editing.draft.calendarId) {
                        editing.setCalendar(c.id)
                        nav.back()
                    }
                }
            }
        }
    }
}

/** Pick the first day, or the last day when [last] is set. */
@Composable
fun PickDayScreen(nav: Nav, last: Boolean) {
    val editing = nav.editing
    if (editing == null) { LaunchedEffect(Unit) { nav.back() }; return }
    val today = rememberToday()
    val settings by CalendarApp.instance.prefs.settings.collectAsState()
    val start = editing.draft.start.toLocalDate()
    // The stored end is exclusive. An all-day event with a start of the 3rd and an end of the 4th
    // has the 3rd as its last shown day; a timed one ending at noon on the 5th has the 5th.
    val end = editing.draft.end.minusMinutes(1).toLocalDate() // exclusive end -> last shown day
    // For an end at the start itself, the minute before falls before the start, so it is lifted
    // back to the start.
    val lastDay = end.coerceAtLeast(start)
    // The shown month is saved as text, so it survives the saved-state round trip. YearMonth.parse
    // turns it back into a month below.
    val shown = rememberSaveable { mutableStateOf(YearMonth.from(if (last) lastDay else start).toString()) }
    val month = YearMonth.parse(shown.value)
    Column(Modifier.fillMaxSize()) {
        val title = if (last) stringResource(R.string.row_last_day) else stringResource(R.string.pick_day_header, Words.month(month.atDay(1), today))
        Header(title, back = { nav.back() })
        // The grid marks the last day or the start, depending on which one is being picked.
        MonthGrid(
            month, if (last) lastDay else start, today, settings.firstDay(), emptyMap(),
            { day ->
                if (last) editing.setLastDay(day.coerceAtLeast(start)) else editing.setDay(day)
                // Choosing a day returns to the form at once.
                nav.back()
            },
            { shown.value = month.plusMonths(it.toLong()).toString() },
            52.dp,
        )
        // The quiet text under the grid explains how to change months by swiping.
        Quiet(stringResource(R.string.pick_day_swipe))
    }
}

/** Search for a place and choose one. */
@Composable
fun PickPlaceScreen(nav: Nav) {
    val editing = nav.editing
    if (editing == null) { LaunchedEffect(Unit) { nav.back() }; return }
    val ctx = LocalContext.current
    val settings by CalendarApp.instance.prefs.settings.collectAsState()
    // The search starts from the typed place words when there are any. Next comes the chosen
    // place's name if it came from typing. Last is the location up to its first ", ".
    val initial = editing.placeWords
        ?: editing.place?.name?.takeIf { editing.place?.source == Source.Typed } ?: editing.draft.location.substringBefore(", ")
    val text = rememberSaveable { mutableStateOf(initial) }
    // Results already found for the typed words are reused only when the search text still matches
    // them. Otherwise the list starts empty.
    val found = remember { mutableStateOf(if (text.value == editing.placeWords) editing.places else emptyList()) }
    val lookup = remember { mutableStateOf(if (text.value == editing.placeWords && editing.places.isNotEmpty()) Lookup.Found else Lookup.None) }
    // Each change to the text restarts the search. Compose cancels the search still running before
    // the next one begins.
    LaunchedEffect(text.value) { searchPlaces(editing, text, lookup, found, ctx, settings) }

    // Any pick locks the place field. The lookup state follows the pick, None for no place and
    // Found otherwise, so the form and preview show it.
    fun pick(place: Place?) {
        editing.choose(place)
        editing.lock(Field.Place)
        editing.lookup = if (place == null) Lookup.None else Lookup.Found
        nav.back()
    }

    Column(Modifier.fillMaxSize()) {
        SearchHeader(text.value, { text.value = it }, stringResource(R.string.place_hint), { nav.back() }, false)
        // Every lookup state not named here, Found among them, shows the within-distance text.
        StatusLine(stringResource(when (lookup.value) {
            Lookup.Looking -> R.string.looking
            Lookup.Offline -> R.string.place_offline
            Lookup.None -> R.string.place_none_near
            else -> R.string.place_within
        }))
        val chosen = editing.place
        PagedLazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // The words as typed can stand as the place, as when the search cannot be reached.
            val typed = text.value.trim()
            // The typed words become a place of source Typed with an empty address, which is
            // chosen even when no search result arrives.
            if (typed.isNotEmpty()) item {
                ListRow(stringResource(R.string.place_just, typed), subtitle = stringResource(R.string.place_as_typed), onClick = { pick(Place(typed, "", Source.Typed)) })
            }
            // Choosing no place passes null, which pick() turns into Lookup.None.
            item { ListRow(stringResource(R.string.place_no_place), onClick = { pick(null) }) }
            // Each result shows its address, then the distance when metres is known. A result is
            // marked chosen when it equals the current place.
            items(found.value) { p ->
                ChoiceRow(p.name, p.address + (p.metres?.let { " · ${Places.far(it.toDouble())}" } ?: ""), p == chosen, onClick = {
                    pick(p)
                })
            }
        }
    }
}

/** Choose one suggested repeat rule. */
@Composable
fun PickRepeatScreen(nav: Nav) {
    val editing = nav.editing
    if (editing == null) { LaunchedEffect(Unit) { nav.back() }; return }
    val today = rememberToday()
    val start = editing.draft.start.toLocalDate()
    // The suggestions are rebuilt only when the start date changes.
    val choices = remember(start) { FileImport.choices(start) }
    val rule = editing.rule
    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.row_repeat), back = { nav.back() })
        PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
            item {
                // Never is marked chosen when the event has no rule.
                ChoiceRow(stringResource(R.string.never), null, rule == null) {
                    editing.setRepeat(null)
                    nav.back()
                }
            }
            choices.forEach { (text, value) ->
                val r = value.rule(editing.draft.start, editing.draft.allDay, editing.draft.zone)
                item {
                    // When Words.repeat cannot describe the rule, the suggestion's own text is
                    // shown.
                    ChoiceRow(Words.repeat(r, today) ?: text, null, r == rule) {
                        editing.setRepeat(value)
                        nav.back()
                    }
                }
            }
        }
    }
}

/** Choose a start time; the length of the event is kept. */
@Composable
fun PickTimeScreen(nav: Nav) {
    val editing = nav.editing
    if (editing == null) { LaunchedEffect(Unit) { nav.back() }; return }
    val is24 = DateFormat.is24HourFormat(LocalContext.current)
    val settings by CalendarApp.instance.prefs.settings.collectAsState()
    val draft = editing.draft
    // The length in minutes is kept when the start moves. An end before the start counts as zero.
    val dur = ChronoUnit.MINUTES.between(draft.start, draft.end).coerceAtLeast(0)

    // Start at the given time on the same day; the event lasts at least 15 minutes.
    fun at(time: LocalTime) {
        // The day stays the same and only the time changes. For example, 9:00–10:30 is 90 minutes,
        // so choosing 14:00 gives 14:00–15:30.
        val start = draft.start.toLocalDate().atTime(time)
        // A zero length becomes 15 minutes. For example, 9:00–9:00 moved to 11:00 ends at 11:15.
        val end = start.plusMinutes(dur.coerceAtLeast(15L))
        // The draft is replaced with a copy, and the time is locked. Choosing a time does not go
        // back; Done does.
        editing.draft = draft.copy(start = start, end = end)
        editing.lock(Field.When)
    }

    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.row_time), back = { nav.back() }) {
            TextMMD(
                stringResource(R.string.done),
                Modifier.clickable(role = Role.Button) { nav.back() },
                fontSize = Type.Label,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
            // The offered times come from the settings. None is marked for an all-day event.
            settings.times().forEach { time ->
                item {
                    ChoiceRow(Words.time(time, is24), null, !draft.allDay && time == draft.start.toLocalTime()) { at(time) }
                }
            }
        }
    }
}

/** Examples of what can be typed. */
@Composable
fun TypingHelpScreen(nav: Nav) {
    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.typing_help), back = { nav.back() })
        val english = english()
        PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Other languages see the English-only note above the examples.
            if (!english) item { Line(stringResource(R.string.type_english_only)) }
            TYPING_HELP.forEach { (example, res) ->
                item {
                    // Each item shows the example in bold, then what it shows.
                    Line(example, true)
                    Line(stringResource(res))
                }
            }
        }
    }
}

/** Edit notes as a full screen editor. */
@Composable
fun EditNotesScreen(nav: Nav) {
    val editing = nav.editing
    if (editing == null) { LaunchedEffect(Unit) { nav.back() }; return }
    val focus = remember { FocusRequester() }
    // Focus is requested once, when the screen opens, so the notes field is ready for typing.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.row_notes), back = { nav.back() }) {
            TextMMD(
                stringResource(R.string.done),
                Modifier.clickable(role = Role.Button) { nav.back() },
                fontSize = Type.Label,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The field keeps the system's default Enter action, so new lines can be typed. It is at
        // least 160 dp tall.
        InputField(editing.draft.notes, onValueChange = { editing.setNotes(it) },
            hint = stringResource(R.string.notes_hint), singleLine = false, minHeight = 160.dp,
            focus = focus, imeAction = ImeAction.Default)
    }
}

/** Day keys for a vague day: the weekend, or the rest of the week from today on. */
@Composable
fun WhichDay(editing: Editing, vague: Vague, today: LocalDate) {
    val start = editing.draft.start.toLocalDate()
    val days = when (vague) {
        Vague.Weekend -> {
            // This weekend, or the chosen day if that Saturday has already passed.
            val weekend = start.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY))
            // If the Saturday on or before the chosen day is already past, the chosen day itself
            // comes first and the weekend's Sunday follows it.
            val saturday = if (weekend < today) start else weekend
            // The Sunday after the first day can be that same day, when the first day is already a
            // Sunday. distinct then leaves one key.
            listOf(saturday, saturday.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))).distinct()
        }
        else -> {
            // The week of the chosen day, from the configured first day, without past days.
            val offset = ((start.dayOfWeek.value - CalendarApp.instance.prefs.now.firstDay().value + 7) % 7).toLong()
            // From that first day, seven days are built and those before today are dropped.
            val week = start.minusDays(offset)
            (0L..6L).map { week.plusDays(it) }.filter { it >= today }
        }
    }
    Column {
        KeyLabel(stringResource(R.string.which_day))
        Row(Modifier.fillMaxWidth().padding(horizontal = 9.dp)) {
            days.forEach { day ->
                val name = day.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, Locale.getDefault()).take(2)
                    .let { it + "\n" + day.dayOfMonth }
                // The key is marked when the day is the one chosen. Tapping it moves the event to
                // that day.
                Key(name, day == start, Modifier.weight(1f), said = Words.long(day, today), lines = 2) { editing.setDay(day) }
            }
        }
    }
}

/**
 * Up to three place choices for the typed place, followed by a row that opens the full search.
 */
@Composable
fun WhichPlace(editing: Editing, onSeeAll: () -> Unit) {
    val places = editing.places.take(3)
    val contactWord = stringResource(R.string.place_contact)
    val usedBefore = stringResource(R.string.place_used_before)
    val names = places.map { it.name.trim().lowercase() }
    // The size check comes first, so first() is reached only when there are choices. The rule:
    // every name is the same and not blank.
    val streetOnly = names.distinct().size == 1 && places.first().name.isNotBlank()
    Column {
        KeyLabel(FileImport.whichWords(editing.places))
        places.forEach { p ->
            val street = p.address.substringBefore(", ").trim()
            // The area is the second comma-separated part of the address. For example, "12 Main
            // St, Springfield, IL" gives the street "12 Main St" and the area "Springfield".
            val area = p.address.substringAfter(", ", "").substringBefore(", ").trim()
            val distance = p.metres?.let { Places.far(it.toDouble()) }
            // When every choice has the same name, the street becomes the title.
            val (title, meta) = when (p.source) {
                // Contacts keep their name, or fall back to the street. Their detail is the
                // contact label plus the street, with empty parts dropped.
                Source.Contact -> (p.name.ifBlank { street }) to listOf(contactWord, street).filter { it.isNotEmpty() }.joinToString(" · ")
                // Places used before drop the street from the detail when it equals the name, so
                // the same text is not shown twice.
                Source.Typed -> (if (p.name.isBlank()) street else p.name) to listOf(usedBefore, street).filter { it.isNotEmpty() && it != p.name }.joinToString(" · ")
                else -> when {
                    // When the names match, the street is the title. The distance and area tell
                    // the places apart.
                    streetOnly && street.isNotEmpty() -> street to listOfNotNull(distance, area.ifEmpty { null }).joinToString(" · ")
                    else -> { val name = p.name.ifBlank { street }
                        // Otherwise the title is the name, or the street when the name is blank.
                        // The detail is the distance and the street.
                        name to listOfNotNull(distance, street.ifEmpty { null }).joinToString(" · ") }
                }
            }
            // An empty detail is passed as null. A place is selected when it equals the current
            // place.
            ChoiceRow(title, meta.ifEmpty { null }, selected = editing.place == p) { editing.choose(p) }
        }
        // The last row opens the full place search.
        ListRow(stringResource(R.string.search_more_places), chevron = true, onClick = onSeeAll)
    }
}

/** Reminders the event gives: none, some of the usual times, up to five, or another time. */
@Composable
fun PickReminderScreen(nav: Nav) {
    val editing = nav.editing
    if (editing == null) { LaunchedEffect(Unit) { nav.back() }; return }
    val draft = editing.draft
    // told shows a message from the reminder checks. Choosing none clears it.
    val told = remember { mutableStateOf("") }
    // The limit of five goes into the message that reminderCheckContent may show.
    val full = stringResource(R.string.reminders_most, 5)
    // Presets are in minutes before the event. All-day events offer 0, one day, two days and one
    // week. Timed events offer 0 up to one day.
    val presets = if (draft.allDay) listOf(0, 1440, 2880, 10080) else listOf(0, 5, 10, 15, 30, 60, 120, 1440)
    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.row_reminder), back = { nav.back() })
        StatusLine(told.value)
        PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
            // None is marked when the draft has no reminders. Choosing it removes them all.
            item("none") { RadioRow(stringResource(R.string.none), draft.reminders.isEmpty()) { told.value = ""; editing.clearReminders() } }
            // Presets first, then any other chosen minutes in ascending order, so a custom one stays listed.
            (presets + draft.reminders.filterNot { it in presets }.sorted()).forEach { m ->
                item(m) { reminderCheckContent(m, draft.allDay, draft.reminders, editing, full, told) }
            }
            // Any other time is entered on a separate screen.
            item("other") { ListRow(stringResource(R.string.reminder_other_add), chevron = true, onClick = { nav.open(Screen.PickReminderOther) }) }
        }
    }
}

/** Minutes in each unit a reminder can count in: minutes, hours, days and weeks. */
private val UNITS = listOf(1 to R.plurals.unit_minutes, 60 to R.plurals.unit_hours, 1440 to R.plurals.unit_days, 10080 to R.plurals.unit_weeks)

/** Another reminder: how many minutes, hours, days or weeks before. */
@Composable
fun PickReminderOtherScreen(nav: Nav) {
    val editing = nav.editing
    if (editing == null) { LaunchedEffect(Unit) { nav.back() }; return }
    // The count starts at 1 and the unit at index 0 of UNITS, which is minutes.
    val number = rememberSaveable { mutableIntStateOf(1) }
    val unit = rememberSaveable { mutableIntStateOf(0) }
    val draft = editing.draft
    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.row_reminder), back = { nav.back() })
        PagedColumn(Modifier.fillMaxWidth().weight(1f)) {
            item("n") { TypingHelpItem(99, number)() }
            item("unit") {
                Column {
                    KeyLabel(stringResource(R.string.reminder_other_counts))
                    // Two keys to a row; each label agrees in number with the count.
                    UNITS.withIndex().chunked(2).forEach { row ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = 9.dp)) {
                            // Four units, two to a row, make two rows. Tapping a key stores its
                            // index in UNITS.
                            row.forEach { (i, u) -> Key(pluralStringResource(u.second, number.intValue), unit.intValue == i, Modifier.weight(1f)) { unit.intValue = i } }
                        }
                    }
                }
            }
            // The minutes before are the count times the unit. For example, 3 with days gives 3 ×
            // 1440 = 4320. The third argument is true once five or more reminders are set.
            item("said") { pickReminderOtherContent(number.intValue * UNITS[unit.intValue].first, draft.allDay, draft.reminders.size >= 5, editing, nav) }
        }
    }
}
