/*
 * Lays out the month screen inside a BoxWithConstraints by sizing the grid cells and agenda from
 * the box's height. It then draws a column with the month grid, a thin divider and, below that,
 * either a prompt to add an account when cals is empty or a header and paged event list for the
 * selected day. The number of agenda rows is settled first at the smallest cell height, and the
 * cells then take whatever height is left. Click handlers are remembered against nav, month and
 * today, so the grid keeps the same lambda instances until one of those changes.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.BorderKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Actual_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpKt
import app.kompakt.calendar.R
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.store.Settings
import java.time.LocalDate
import java.time.YearMonth
import java.util.HashMap
import kotlin.ResultKt

internal class MonthScreenContent(
    private val month: YearMonth,
    private val cals: List<*>,
    private val settingsState: MutableState<*>,
    private val day: LocalDate,
    private val today: LocalDate,
    private val counts: HashMap<*, *>,
    private val nav: Nav,
    private val h24: Boolean,
    private val events: List<Any?>,
) : (BoxWithConstraintsScopeImpl, ComposerImpl, Int) -> Unit {

    override fun invoke(
        `$this$BoxWithConstraints`: BoxWithConstraintsScopeImpl,
        composer: ComposerImpl,
        changed: Int,
    ) {
        // Adds the scope's change state to the caller's flags unless the caller already supplied
        // it: 4 when the scope changed, 2 when it did not.
        val dirty = if ((changed and 6) == 0) {
            changed or (if (composer.changed(`$this$BoxWithConstraints`)) 4 else 2)
        } else {
            changed
        }
        // Skipping needs bit 16 from the caller plus the unchanged mark 2. For example, changed 16
        // with an unchanged scope gives 18 and may skip, while changed 0 gives 2 or 4 and always
        // runs the body.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val firstDay = (settingsState.value as Settings).firstDay()
            // Blank cells before the 1st and the number of week rows the month needs
            val offset = (month.atDay(1).dayOfWeek.value - firstDay.value + 7) % 7
            // Example: a 31-day month starting on a Wednesday with Monday first gives offset (3 -
            // 1 + 7) % 7 = 2 and (31 + 2 + 6) / 7 = 5 rows, while a 30-day month with offset 6
            // needs 42 / 7 = 6 rows. Adding 7 before the % keeps the offset from going negative.
            val dayRows = (month.lengthOfMonth() + offset + 6) / 7
            val dayHeading = CalendarScreensKt.DAY_HEADING
            // Fixed height outside the day cells (weekday row, day heading and 3 more), taken off
            // the box height below.
            val monthGridTop = RowsKt.WEEKDAY_ROW + 3 + dayHeading
            val density = `$this$BoxWithConstraints`.density
            val constraints = `$this$BoxWithConstraints`.constraints
            // Agenda rows that fit below the grid at minimum cell height, 1 to 3
            val agendaRows = if (cals.isEmpty()) {
                0
            } else {
                // An unbounded height becomes infinity, which toInt turns into Int.MAX_VALUE, so
                // coerceIn gives 3 agenda rows; too little height gives a small or negative
                // quotient that is raised to 1.
                val maxHeight = if (Constraints.getHasBoundedHeight_impl(constraints)) {
                    density.toDp_u2uoSUM(Constraints.getMaxHeight_impl(constraints))
                } else {
                    Float.POSITIVE_INFINITY
                }
                // Space left once every grid row gets MIN_CELL, so agenda rows beyond the first
                // are granted only when they fit without cells dropping under MIN_CELL.
                val cellAvail = maxHeight - monthGridTop - CalendarScreensKt.MIN_CELL * dayRows
                (cellAvail / RowsKt.AGENDA_ROW).toInt().coerceIn(1, 3)
            }
            // With no calendars there is no agenda and cells stay at MIN_CELL. Otherwise the cells
            // share what remains after the grid top, the chosen agenda rows and 2 more, split over
            // dayRows and never below 40.
            val cellH = if (cals.isEmpty()) {
                CalendarScreensKt.MIN_CELL
            } else {
                val maxHeight = if (Constraints.getHasBoundedHeight_impl(constraints)) {
                    density.toDp_u2uoSUM(Constraints.getMaxHeight_impl(constraints))
                } else {
                    Float.POSITIVE_INFINITY
                }
                val available = (maxHeight - monthGridTop - RowsKt.AGENDA_ROW * agendaRows - 2) / dayRows
                Dp(available).coerceAtLeast(Dp(40f)).value
            }
            val fillWidth = SizeKt.FillWholeMaxWidth
            val columnMeasurePolicy =
                ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
            val compoundKeyHash = composer.compoundKeyHash
            val localMap = composer.currentCompositionLocalScope()
            val columnModifier = Actual_jvmKt.materializeModifier(composer, SizeKt.FillWholeMaxSize)
            val constructor = ComposeUiNode.Companion.Constructor
            // Emits the column's layout node directly: a new node is made only while inserting,
            // otherwise the existing one is reused. Its measure policy, locals, key hash and
            // modifier are then set on it.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
            AnchoredGroupPath.set_impl(composer, columnMeasurePolicy, setMeasurePolicy)
            val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
            AnchoredGroupPath.set_impl(composer, localMap, setLocals)
            val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            // The key hash is written only on insert or when it differs from the remembered one,
            // so an unchanged hash causes no node update.
            if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                composer.updateRememberedValue(compoundKeyHash)
                composer.apply(compoundKeyHash, setCompositeKeyHash)
            }
            val setModifier = ComposeUiNode.Companion.SetModifier
            AnchoredGroupPath.set_impl(composer, columnModifier, setModifier)
            val firstDay2 = (settingsState.value as Settings).firstDay()
            // Each remembered callback sits in its own replace group and is rebuilt only when its
            // keys change or nothing is stored yet (Empty), so MonthGrid receives stable lambda
            // instances.
            composer.startReplaceGroup(534590358)
            val navChanged = composer.changed(nav)
            var onDayClick = composer.rememberedValue()
            val empty = Composer.Companion.Empty
            if (navChanged || onDayClick === empty) {
                // Day taps only select the date through nav.setDay, while week-number taps
                // (classId 1 below) open the week screen.
                onDayClick = MonthScreenLambda0(
                    nav,
                    0,
                )
                composer.updateRememberedValue(onDayClick)
            }
            composer.end(false)
            composer.startReplaceGroup(534591421)
            // This callback also captures month and today, so a change to any of the three
            // rebuilds it.
            val monthDayChanged =
                composer.changedInstance(month) or composer.changed(nav) or composer.changedInstance(today)
            var onMonthDay = composer.rememberedValue()
            if (monthDayChanged || onMonthDay === empty) {
                onMonthDay = RowsLambda9(month, nav, today, 1)
                composer.updateRememberedValue(onMonthDay)
            }
            composer.end(false)
            val weekNumbers = (settingsState.value as Settings).weekNumbers
            composer.startReplaceGroup(534599043)
            val weekNavChanged = composer.changed(nav)
            var onWeekClick = composer.rememberedValue()
            if (weekNavChanged || onWeekClick === empty) {
                onWeekClick = MonthScreenLambda0(
                    nav,
                    1,
                )
                composer.updateRememberedValue(onWeekClick)
            }
            composer.end(false)
            RowsKt.MonthGrid_f8_ukHw(
                month,
                day,
                today,
                firstDay2,
                counts,
                onDayClick as (LocalDate) -> Unit,
                onMonthDay as (LocalDate) -> Unit,
                cellH,
                weekNumbers,
                onWeekClick as (LocalDate) -> Unit,
                composer,
                0,
                0,
            )
            BoxKt.Box(
                BorderKt.background_bw27NRU(
                    SizeKt.height_3ABfNKs(SpacerKt.`padding_qDBjuR0$default`(fillWidth, 0f, 2f, 0f, 0f, 13), 1f),
                    Color.Black,
                    Brush.RectangleShape,
                ),
                composer,
                6,
            )
            // The two branches use different group keys, so switching between the no-calendars
            // prompt and the agenda replaces the whole branch instead of reusing the other's
            // slots.
            if (cals.isEmpty()) {
                composer.startReplaceGroup(-607109811)
                RowsKt.DayHeading_DzVHIIc(
                    DpKt.stringResource(R.string.month_no_calendars, composer),
                    16f,
                    null,
                    null,
                    composer,
                    48,
                )
                CommonKt.Note(DpKt.stringResource(R.string.month_add_note, composer), null, false, composer, 0)
                val addAccount = DpKt.stringResource(R.string.add_account, composer)
                val padding = 12f
                val buttonModifier =
                    SpacerKt.`padding_qDBjuR0$default`(Modifier.Companion, padding, padding, padding, 0f, 8)
                composer.startReplaceGroup(534617829)
                val addChanged = composer.changed(nav)
                var onAddAccount = composer.rememberedValue()
                if (addChanged || onAddAccount === empty) {
                    onAddAccount = AboutKtLambda4(
                        nav,
                        13,
                    )
                    composer.updateRememberedValue(onAddAccount)
                }
                composer.end(false)
                CommonKt.BigButton_WH_ejsw(
                    addAccount,
                    true,
                    buttonModifier,
                    false,
                    0f,
                    onAddAccount as () -> Unit,
                    composer,
                    48,
                    24,
                )
                composer.end(false)
            } else {
                composer.startReplaceGroup(-606618120)
                // Header row at least DAY_HEADING high, padded by Space.Margin at the start and 8
                // at the end, with top and bottom left at their defaults.
                val headerModifier = SpacerKt.`padding_qDBjuR0$default`(
                    SizeKt.heightIn_VpY3zN4(fillWidth, dayHeading, Float.NaN),
                    Space.Margin,
                    0f,
                    8f,
                    0f,
                    10,
                )
                val rowMeasurePolicy =
                    RowKt.rowMeasurePolicy(Arrangement.Start, Alignment.Companion.CenterVertically, composer, 48)
                val rowKeyHash = composer.compoundKeyHash
                val rowLocalMap = composer.currentCompositionLocalScope()
                val rowModifier = Actual_jvmKt.materializeModifier(composer, headerModifier)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                AnchoredGroupPath.set_impl(composer, rowMeasurePolicy, setMeasurePolicy)
                AnchoredGroupPath.set_impl(composer, rowLocalMap, setLocals)
                if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                    composer.updateRememberedValue(rowKeyHash)
                    composer.apply(rowKeyHash, setCompositeKeyHash)
                }
                AnchoredGroupPath.set_impl(composer, rowModifier, setModifier)
                // The title text comes from Words.day for the selected day relative to today, and
                // is drawn bold at Type.Label size in the titleMedium style.
                val words = Words.day(day, today)
                val titleMedium = (composer.consume(TypographyKt.LocalTypography) as Typography)
                    .titleMedium
                val weight = FontWeight.Bold
                val labelSize = Type.Label
                val titleModifier = BoxScopeInstance.`weight$default`()
                composer.startReplaceGroup(-1815767054)
                var semantics = composer.rememberedValue()
                // This semantics lambda has no keys, so it is created once and kept for the life
                // of this group.
                if (semantics === empty) {
                    semantics = DocLambda0(9)
                    composer.updateRememberedValue(semantics)
                }
                composer.end(false)
                ResultKt.TextMMD__4IGK_g(
                    words,
                    SemanticsModifierKt.semantics(
                        titleModifier,
                        false,
                        semantics as (SemanticsPropertyReceiver) -> Unit,
                    ),
                    0L,
                    labelSize,
                    null,
                    weight,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    2,
                    false,
                    1,
                    0,
                    null,
                    titleMedium,
                    composer,
                    199680,
                    3120,
                    55252,
                )
                composer.startReplaceGroup(-1815765606)
                // The go-today button appears only when another day is selected, but its group
                // opens and closes either way, so the slot layout stays the same.
                if (!day.equals(today)) {
                    val goToday = DpKt.stringResource(R.string.go_today, composer)
                    composer.startReplaceGroup(-1815763560)
                    val todayChanged = composer.changed(nav) or composer.changedInstance(today)
                    var onToday = composer.rememberedValue()
                    if (todayChanged || onToday === empty) {
                        onToday = WeekNavigation(
                            nav,
                            today,
                            1,
                        )
                        composer.updateRememberedValue(onToday)
                    }
                    composer.end(false)
                    CommonKt.HeaderButton(
                        goToday,
                        onToday as () -> Unit,
                        composer,
                        0,
                    )
                }
                composer.end(false)
                // Closes the header row node started above.
                composer.end(true)
                // Depends on h24 and is also one of the keys that rebuild the list content below.
                val timeColumn = RowsKt.rememberTimeColumn(h24, composer)
                // Groups the list under day as its key, so selecting another day starts a new
                // group and the list's remembered state is not carried over.
                composer.start_BaiHCIY(534647020, 0, day, null)
                val listModifier = ColumnScopeInstance.`weight$default`(fillWidth)
                // For example, 4 events with 3 agenda rows gives true and 3 events gives false.
                // agendaRows is at least 1 here because cals is not empty.
                val hasMore: Boolean = events.size > agendaRows
                composer.startReplaceGroup(534650683)
                val listChanged = composer.changedInstance(events) or composer.changedInstance(day) or
                    composer.changed(h24) or composer.changed(timeColumn) or composer.changed(nav)
                var listContent = composer.rememberedValue()
                // classId 1 lists the events of a single day and adds a "none" item when there are
                // none.
                if (listChanged || listContent === empty) {
                    listContent = CalendarScreensLambda7(events, day, h24, timeColumn, nav, 1)
                    composer.updateRememberedValue(listContent)
                }
                composer.end(false)
                PagingKt.PagedLazyColumn_7vwJh_E(
                    listModifier,
                    null,
                    null,
                    0f,
                    null,
                    false,
                    null,
                    false,
                    hasMore,
                    listContent as (LazyListScope) -> Unit,
                    composer,
                    0,
                    254,
                )
                // Closes the day-keyed group, then the branch's replace group.
                composer.end(false)
                composer.end(false)
            }
            // Closes the column node opened at the start of the body.
            composer.end(true)
        }
    }
}
