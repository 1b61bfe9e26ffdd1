/*
 * Each class keeps its inputs as fields and, when invoked as a composable, draws one control for a
 * week, editor or settings screen. Click handlers are built inside remember, keyed on the captured
 * values, so the same callback survives recompositions until one of those values changes. Actions
 * either open a Screen through Nav or, for a repeat choice, write to Editing and then go back.
 */
package app.kompakt.calendar.ui

import android.accounts.Account
import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import app.kompakt.calendar.R
import app.kompakt.calendar.model.Repeat
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.sync.SyncStatus

import java.time.LocalDate

private class WeekScreenContent(
    private val start: LocalDate,
    private val today: LocalDate,
    private val nav: Nav,
    private val settings: MutableState<*>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The callback is rebuilt only when nav, start, today or settings changes; otherwise
        // AddSquare gets the same callback on each recomposition.
        val open = remember(nav, start, today, settings) { { newEvent(nav, start, today, settings) } }
        AddSquare(stringResource(R.string.new_event), open)
    }
}

private class WeekScreenTopBar(
    private val nav: Nav,
    private val start: LocalDate,
    private val settings: MutableState<*>,
    private val days: List<LocalDate>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PressIcon(
            stringResource(R.string.upcoming),
            remember(nav) { { nav.open(Screen.Upcoming) } },
            false
        ) { UpcomingGlyph() }
        Sliders(stringResource(R.string.settings), remember(nav) { { nav.open(Screen.Settings) } })
        // The keys include days, which Compose compares by equality, so a rebuilt list with the
        // same dates keeps the old callback.
        val open = remember(nav, start, settings, days) { { newEventFrom(nav, start, days, settings) } }
        AddSquare(stringResource(R.string.new_event), open)
    }
}

private class RepeatChoice(
    private val repeat: Repeat,
    private val editing: Editing,
    private val day: LocalDate,
    private val nav: Nav,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The rule is built from the draft's current start, all-day flag and zone, so the label
        // follows edits to the draft. When Words.repeat yields null, the generic unusual-repeat
        // text is shown.
        val text = Words.repeat(
            repeat.rule(editing.draft.start, editing.draft.allDay, editing.draft.zone),
            day
        ) ?: stringResource(R.string.repeat_unusual)
        // Only checked while no custom rule is being kept.
        val selected = editing.repeat == repeat && editing.keptRule == null
        // Clearing keptRule is what lets the chosen preset show as selected afterwards; without it
        // the check above stays false for every preset. Going back comes last, after both fields
        // are set.
        val choose = remember(editing, repeat, nav) {
            {
                editing.repeat = repeat
                editing.keptRule = null
                nav.back()
            }
        }
        RadioRow(text, selected, choose)
    }
}

private class RepeatsFact(
    private val text: String,
    private val hint: String,
    private val context: Context,
    private val copied: MutableState<*>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Fact(
            stringResource(R.string.fact_repeats),
            text,
            onLongClick = eventScreenCopy(context, copied, text),
            longClickLabel = hint
        )
    }
}

private class CalendarChoice(
    private val cal: Cal?,
    private val nav: Nav,
    private val chosen: MutableState<*>,
    private val calendars: List<Cal>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // With no calendar chosen yet, the row shows the choose prompt instead of a name.
        val name = cal?.name ?: stringResource(R.string.choose)
        val choose = remember(nav, chosen, calendars) { { chooseCalendar(nav, calendars, chosen) } }
        ListRow(stringResource(R.string.row_calendar), name, chevron = true, onClick = choose)
    }
}

private class AccountRow(
    private val context: Context,
    private val account: Account,
    private val nav: Nav,
    private val statuses: MutableState<Map<String, SyncStatus.Status>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val title = label(context, account)
        // Statuses are looked up by account name, so an account with no entry passes null to
        // statusWords. Reading statuses.value here makes the row recompose when the map is
        // replaced.
        val detail = login(context, account) + " \u00b7 " + statusWords(statuses.value[account.name])
        val open = remember(nav, account) { { nav.open(Screen.Account(account)) } }
        ListRow(title, detail = detail, chevron = true, onClick = open)
    }
}
