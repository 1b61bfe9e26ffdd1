/*
 * Builds the calendar's Compose pieces: an agenda row for one occurrence, a month grid made of day
 * cells, settings-style rows (headings, facts, keys, switches) and the input box for typing a new
 * event. Every clickable built here passes indication = null. Most also replace or merge their
 * children's semantics, so a screen reader hears one line and gets one action per row. Times
 * arrive as minutes since midnight on Occurrence, pass through clock and are formatted by Words.
 * whenText picks the "when" phrase, and say supplies its strings, falling back to a built-in
 * English table while no Resources are attached. rememberTimeColumn gives the width that AgendaRow
 * uses to line start and end times up in a column.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.kompakt.calendar.R
import app.kompakt.calendar.Strings
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.resources
import app.kompakt.calendar.store.Occurrence
import com.calralin.mmd.components.switcher.SwitchMMD
import com.calralin.mmd.components.text.TextMMD
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.TextStyle.FULL
import java.time.format.TextStyle.NARROW
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * Shared by the header spacer and each week-number box in MonthGrid, so with week numbers on, the
 * weekday letters stay above their day columns.
 */
val WEEK_COLUMN = 30.dp
/**
 * Shape used by DayCell both for today's filled mark and for the selected outline.
 */
val DayMark = RoundedCornerShape(7.dp)
val WEEKDAY_ROW = 26.dp
/**
 * Minimum height of a whole agenda row; the inner content column takes this minus 1.dp, with
 * RowDivider placed below it.
 */
val AGENDA_ROW = 64.dp

/**
 * Dash intervals are on/off lengths in pixels: 2px drawn, 4px gap. The effect is built lazily on
 * first access and then shared.
 */
val Dots by lazy { PathEffect.dashPathEffect(floatArrayOf(2f, 4f)) }

// list row: title, then when and where; timed single-day events show start and end in a column
@Composable fun AgendaRow(
    o: Occurrence,
    day: LocalDate,
    h24: Boolean,
    timeWidth: Dp,
    onClick: () -> Unit
) {
    // A blank title is replaced in both the visible text and the spoken text.
    val title = o.title.ifBlank { stringResource(R.string.no_title) }
    // Keeps only the part before the first ", ", capped at 40 characters, and turns a blank result
    // into null, e.g. "Room 4, Level 2" becomes "Room 4"; a null location stays null.
    val where = o.location?.substringBefore(", ")?.take(40)?.takeIf { it.isNotBlank() }
    // Timed events that end on or before their start day get the two-line time column; all-day and
    // multi-day events show whenText instead. This is exactly the case in which whenText takes its
    // range branch.
    val single = !o.allDay && o.endDay <= o.startDay
    // listOfNotNull drops a missing place, so the spoken line is "title, when" or "title, when,
    // place".
    val said = listOfNotNull(
        title,
        whenText(o, day, h24),
        where
    ).joinToString(", ")
    // The outer column owns the tap, and clearAndSetSemantics discards the children's text,
    // leaving one description and one click action that returns true to report it was handled.
    Column(
        Modifier.fillMaxWidth().heightIn(min = AGENDA_ROW)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onClick
            )
            .clearAndSetSemantics { contentDescription = said; this.onClick { onClick(); true } }
    ) {
        Column(
            Modifier.fillMaxWidth().heightIn(min = AGENDA_ROW - 1.dp)
                .padding(horizontal = Space.Margin, vertical = 6.dp),
            verticalArrangement = Arrangement.Center
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // Start time shown only for single events; the fixed timeWidth keeps this column
                // equal across rows, and alignByBaseline lines the smaller time up with the
                // title's baseline.
                if (single) TextMMD(
                    Words.time(clock(o.startMinute), h24),
                    modifier = Modifier.width(timeWidth).alignByBaseline(),
                    fontSize = Type.Small,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
                TextMMD(
                    title,
                    modifier = Modifier.weight(1f).alignByBaseline(),
                    fontSize = Type.Label,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Row(verticalAlignment = Alignment.Top) {
                // End time sits directly under the start time in the same fixed-width column.
                if (single) TextMMD(
                    Words.time(clock(o.endMinute), h24),
                    modifier = Modifier.width(timeWidth).alignByBaseline(),
                    fontSize = 17.sp,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge
                )
                // For single events the times are already on the left, so only the place shows, or
                // an empty string when there is none; otherwise the when phrase and place are
                // joined by a middle dot, e.g. "All day · Room 4".
                TextMMD(
                    if (single) where.orEmpty()
                    else listOfNotNull(whenText(o, day, h24), where).joinToString(" \u00b7 "),
                    modifier = Modifier.weight(1f).alignByBaseline(),
                    fontSize = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
        // The divider is inside the clickable column, so tapping it also opens the row.
        RowDivider()
    }
}

// one day of the month grid: number in a mark, up to three event dots below
@Composable fun DayCell(
    date: LocalDate,
    today: Boolean,
    selected: Boolean,
    count: Int,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The label is built against LocalDate.now(), which is read again on every recomposition of
    // the cell.
    val label = Words.long(date, LocalDate.now())
    // The count both chooses the plural form and is the second format argument after the label;
    // with zero events only the label is spoken.
    val said = if (count != 0) pluralStringResource(R.plurals.month_day_events, count, label, count) else label
    Box(
        modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onClick
            )
            .clearAndSetSemantics {
                // Replaces the semantics of the number and dots with a single node carrying the
                // spoken text, the selected state and the click.
                contentDescription = said
                this.selected = selected
                this.onClick { onClick(); true }
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.padding(bottom = 3.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Today wins over selected: a day that is both gets the filled black mark with white
            // text, and only a selected non-today day gets the 2.25.dp outline. The number is bold
            // in either case.
            Box(Modifier.size(32.dp)
                .then(
                    if (today) Modifier.background(Color.Black, DayMark)
                    else if (selected) Modifier.border(2.25.dp, Color.Black, DayMark)
                    else Modifier
                ),
                contentAlignment = Alignment.Center
            ) {
                TextMMD(
                    date.dayOfMonth.toString(),
                    color = if (today) Color.White else Color.Black,
                    fontSize = 19.sp,
                    fontWeight = if (today || selected) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // The dot row has a fixed 4.dp height, so cells with and without events keep the same
            // layout.
            Row(
                Modifier.padding(top = 2.dp).height(4.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // At most three dots are drawn: a count of 5 shows three dots while the spoken
                // text still says 5. A zero or negative count draws none.
                repeat(minOf(count, 3)) {
                    Box(
                        Modifier.size(4.dp).background(Color.Black, CircleShape)
                    )
                }
            }
        }
    }
}

// section heading with an optional button at the end
@Composable fun DayHeading(
    text: String,
    top: Dp,
    action: String? = null,
    onAction: (() -> Unit)? = null
) {
    Row(
        Modifier.fillMaxWidth().padding(start = Space.Margin, top = top, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Marked as a heading so screen readers can jump between sections.
        TextMMD(
            text,
            modifier = Modifier.weight(1f).padding(vertical = 6.dp).semantics { heading() },
            fontSize = Type.Label,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium
        )
        // The button appears only when both its label and handler are given; if either is null,
        // the row is text only.
        if (action != null && onAction != null) HeaderButton(action, onAction)
    }
}

// label over value, with an optional detail line; tap and long press are both optional
@OptIn(ExperimentalFoundationApi::class)
@Composable fun Fact(
    label: String,
    value: String,
    detail: String? = null,
    onLongClick: (() -> Unit)? = null,
    longClickLabel: String? = null,
    onClick: (() -> Unit)? = null
) {
    // Clickable only if a tap or long-press handler exists. The role is Button only with a tap
    // handler. With just a long press, onClick gets an empty lambda because combinedClickable
    // needs one. mergeDescendants makes label, value and detail read as one item. The padding
    // comes after the clickable, so the touch area includes it.
    Column(
        Modifier.fillMaxWidth()
            .then(
                if (onClick != null || onLongClick != null)
                    Modifier.combinedClickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = if (onClick != null) Role.Button else null,
                        onLongClickLabel = longClickLabel,
                        onLongClick = onLongClick,
                        onClick = onClick ?: {}
                    )
                else Modifier
            )
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = Space.Margin, vertical = 12.dp)
    ) {
        TextMMD(
            label,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextMMD(
                value,
                modifier = Modifier.weight(1f).padding(top = 2.dp),
                fontSize = Type.Label,
                style = MaterialTheme.typography.titleMedium
            )
            // The chevron marks rows that react to a tap; long-press-only rows show none.
            if (onClick != null) Chevron(Modifier.padding(start = 12.dp))
        }
        detail?.let {
            TextMMD(
                it,
                modifier = Modifier.padding(top = 2.dp),
                fontSize = Type.Small,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
    // The divider is a sibling of the column, so Fact emits two children into the caller's layout.
    RowDivider()
}

/**
 * Button that shows an on/off look: lit fills it black with white bold text, unlit draws a 2.dp
 * outline. lit is also exposed as the selected state.
 */
@Composable fun Key(
    label: String,
    lit: Boolean,
    modifier: Modifier,
    said: String = label,
    enabled: Boolean = true,
    lines: Int = 1,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(10.dp)
    // The 48.dp minimum applies before the 3.dp padding, so the drawn box and its touch area are
    // 6.dp smaller than the slot.
    Box(
        modifier
            .heightIn(min = 48.dp)
            .padding(3.dp)
            .alpha(if (enabled) 1f else 0.3f)
            .then(
                if (lit) Modifier.background(Color.Black, shape)
                else Modifier.border(2.dp, Color.Black, shape)
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .semantics {
                // The spoken text defaults to the visible label; callers pass said when the label
                // alone is too short to read aloud.
                contentDescription = said
                selected = lit
            },
        contentAlignment = Alignment.Center
    ) {
        TextMMD(
            label,
            modifier = Modifier.padding(
                horizontal = 2.dp,
                vertical = if (lines > 1) 6.dp else 10.dp
            ),
            color = if (lit) Color.White else Color.Black,
            fontSize = 19.sp,
            fontWeight = if (lit) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = lines,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * Bold caption placed above a group of keys, with isTraversalGroup set on the label node.
 */
@Composable fun KeyLabel(text: String) = TextMMD(
    text,
    modifier = Modifier.padding(start = Space.Margin, top = 14.dp, end = Space.Margin, bottom = 4.dp)
        .semantics { isTraversalGroup = true },
    fontSize = 17.sp,
    fontWeight = FontWeight.Bold,
    style = MaterialTheme.typography.labelLarge
)

// month grid: weekday header, optional week numbers, horizontal swipe changes the month
@Composable fun MonthGrid(
    month: YearMonth,
    selected: LocalDate,
    today: LocalDate,
    first: DayOfWeek,
    counts: Map<LocalDate, Int>,
    onPick: (LocalDate) -> Unit,
    onMonth: (Int) -> Unit,
    cellHeight: Dp,
    week: Boolean = false,
    onDay: ((LocalDate) -> Unit)? = null
) {
    val firstOfMonth = month.atDay(1)
    // Counts the empty cells before day 1. With first = MONDAY (1) and a month starting on Sunday
    // (7): (7 - 1 + 7) % 7 = 6 blanks. Adding 7 keeps the result non-negative when the month
    // starts earlier in the week than first.
    val blank = ((firstOfMonth.dayOfWeek.value - first.value) + 7) % 7
    // Ceiling of (days + blanks) / 7. A 31-day month with 6 blanks gives (31 + 6 + 6) / 7 = 6
    // rows; a 28-day month with 0 blanks gives 4.
    val rows = (month.lengthOfMonth() + blank + 6) / 7
    // The swipe threshold is 56.dp converted to pixels for the current density.
    val swipe = with(LocalDensity.current) { 56.dp.toPx() }
    val next = stringResource(R.string.month_next)
    val prev = stringResource(R.string.month_previous)
    Column(
        Modifier
            .fillMaxWidth()
            .pointerInput(month) {
                var drag = 0f
                awaitEachGesture {
                    // requireUnconsumed = false lets the grid see a drag even when a day cell's
                    // clickable has taken the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    drag = 0f
                    // Sums the horizontal movement of this pointer until it lifts.
                    horizontalDrag(down.id) { change ->
                        drag += change.positionChange().x
                    }
                    // A leftward drag (negative x) of at least 56.dp moves forward one month, and
                    // a rightward one moves back, e.g. -60.dp calls onMonth(1). Anything shorter
                    // does nothing.
                    if (drag <= -swipe) onMonth(1) else if (drag >= swipe) onMonth(-1)
                }
            }
            .semantics {
                // Gives screen-reader users the same next and previous month moves without
                // swiping.
                customActions = listOf(
                    CustomAccessibilityAction(next) { onMonth(1); true },
                    CustomAccessibilityAction(prev) { onMonth(-1); true }
                )
            }
    ) {
        val fields = remember(first) {
            // A Monday start uses a minimum of 4 days in the first week, as ISO weeks do; any
            // other start day counts a week with 1 day as week one. Remembered per start day.
            WeekFields.of(first, if (first == DayOfWeek.MONDAY) 4 else 1)
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp).height(WEEKDAY_ROW),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (week) Box(Modifier.width(WEEK_COLUMN))
            for (n in 0..6) {
                // DayOfWeek.plus wraps around, so starting from any day the header lists all seven
                // in order.
                val dow = first.plus(n.toLong())
                // Shows the narrow weekday name in upper case but speaks the full name.
                TextMMD(
                    dow.getDisplayName(NARROW, Locale.getDefault()).uppercase(Locale.getDefault()),
                    modifier = Modifier
                        .weight(1f)
                        .semantics { contentDescription = dow.getDisplayName(FULL, Locale.getDefault()) },
                    fontSize = 17.sp,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
        for (r in 0 until rows) {
            Row(
                Modifier.fillMaxWidth().drawBehind {
                    // Every row except the last draws a line along its bottom edge.
                    if (r < rows - 1) drawLine(
                        Color.Black,
                        Offset(0f, size.height),
                        Offset(size.width, size.height)
                    )
                }.padding(horizontal = 4.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (week) {
                    // weekStart is the date in the row's first cell, which may fall in the
                    // previous month: with 6 blanks, row 0 starts six days before the 1st.
                    val weekStart = firstOfMonth.minusDays(blank.toLong()).plusWeeks(r.toLong())
                    // The week number is taken from that first cell, within the week-based year
                    // set by fields.
                    val num = weekStart.get(fields.weekOfWeekBasedYear())
                    val said = stringResource(R.string.week_number_said, num)
                    // Tapping passes the row's first date to onDay. Without onDay, the box is not
                    // clickable and its cleared semantics carry no description or action.
                    Box(
                        Modifier.width(WEEK_COLUMN).height(cellHeight)
                            .then(
                                if (onDay != null) Modifier.clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    role = Role.Button
                                ) { onDay(weekStart) }
                                else Modifier
                            )
                            .clearAndSetSemantics {
                                if (onDay != null) {
                                    contentDescription = said
                                    onClick(label = said) { onDay(weekStart); true }
                                }
                            },
                        contentAlignment = Alignment.TopCenter
                    ) {
                        TextMMD(
                            "$num",
                            modifier = Modifier.padding(
                                top = (cellHeight - 38.dp) / 2 + 7.dp
                            ),
                            color = Color.Black,
                            fontSize = 15.sp,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
                for (c in 0 until 7) {
                    // Maps a grid cell to a day of the month: with 3 blanks, row 0 column 0 gives
                    // -2 (an empty cell) and column 3 gives 1.
                    val day = r * 7 + c - blank + 1
                    if (day !in 1..month.lengthOfMonth()) {
                        // Out-of-month cells keep the same weight and height so the columns stay
                        // aligned.
                        Box(Modifier.weight(1f).height(cellHeight))
                    } else {
                        val date = month.atDay(day)
                        DayCell(
                            date, date == today, date == selected,
                            counts[date] ?: 0, Modifier.weight(1f).height(cellHeight)
                        ) { onPick(date) }
                    }
                }
            }
        }
    }
}

// label row with a switch; the whole row toggles
@Composable fun SwitchRow(
    label: String,
    on: Boolean,
    detail: String? = null,
    onChange: (Boolean) -> Unit
) {
    // The spoken state follows on, so a screen reader reads the label together with on or off.
    val said = stringResource(if (on) R.string.on else R.string.off)
    // The whole row toggles by calling onChange with the opposite of on, and mergeDescendants
    // joins the label, detail and switch into one node.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 74.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Switch
            ) { onChange(!on) }
            .semantics(mergeDescendants = true) { stateDescription = said }
            .padding(start = Space.Margin, end = Space.Margin),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
            TextMMD(
                label,
                fontSize = Type.Label,
                fontWeight = if (detail != null) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.titleMedium
            )
            detail?.let {
                TextMMD(
                    it,
                    modifier = Modifier.padding(top = 2.dp),
                    fontSize = Type.Small,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
        SwitchMMD(on, onChange)
    }
    // The divider is a sibling of the row, so SwitchRow emits two children into the caller's
    // layout.
    RowDivider()
}

// input row for a new event: hint while empty, recognised spans underlined
@Composable fun TypeBox(
    value: String,
    onValueChange: (String) -> Unit,
    marks: List<IntRange>,
    focus: FocusRequester,
    onFocus: (Boolean) -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Holds the latest text layout from onTextLayout so drawBehind can place the underlines; it
    // stays null until the first layout, and nothing is underlined until then.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val new = stringResource(R.string.new_event)
    Column(Modifier.fillMaxWidth().padding(horizontal = Space.Margin)) {
        Box(
            Modifier.fillMaxWidth().heightIn(min = 64.dp)
                .padding(top = 12.dp, bottom = 10.dp)
        ) {
            // The hint sits in the same Box as the field and is drawn behind it only while the
            // value is empty.
            if (value.isEmpty()) TextMMD(
                "Lunch with Sam Friday at noon at Pinewood",
                color = Grey,
                fontSize = Type.Label,
                style = MaterialTheme.typography.titleMedium
            )
            StillTextField(
                value,
                onValueChange,
                modifier = Modifier.fillMaxWidth()
                    .focusRequester(focus)
                    .onFocusChanged { onFocus(it.isFocused) }
                    .onPreviewKeyEvent {
                        // Written fully qualified because this file declares its own Key
                        // composable. A hardware Enter key-down calls onDone and is consumed
                        // before the field sees it; key-up passes through.
                        if (it.key == androidx.compose.ui.input.key.Key.Enter && it.type == KeyEventType.KeyDown) {
                            onDone()
                            true
                        } else false
                    }
                    .semantics { contentDescription = new }
                    .drawBehind {
                        // Without a layout there are no glyph positions to measure, so nothing is
                        // drawn.
                        val laid = layout.value ?: return@drawBehind
                        val length = laid.layoutInput.text.length
                        for (mark in marks) {
                            // Marks are inclusive character ranges. Empty ones, and ones whose end
                            // reaches past the laid-out text, are skipped, which keeps mark.last +
                            // 1 within the offsets getHorizontalPosition accepts.
                            if (mark.isEmpty() || mark.last >= length) continue
                            // One straight line is drawn at the bottom of the line holding the
                            // mark's first character, e.g. marks 0..4 run from the x of offset 0
                            // to the x of offset 5. A mark that wraps onto a second line still
                            // uses the first line's y.
                            val y = laid.getLineBottom(laid.getLineForOffset(mark.first))
                            drawLine(
                                Color.Black,
                                Offset(laid.getHorizontalPosition(mark.first, true), y),
                                Offset(laid.getHorizontalPosition(mark.last + 1, true), y),
                                strokeWidth = 2.dp.toPx()
                            )
                        }
                    },
                textStyle = MaterialTheme.typography.titleMedium.copy(color = Color.Black, fontSize = Type.Label),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    autoCorrectEnabled = true,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { onDone() }),
                onTextLayout = { layout.value = it }
            )
        }
        // Dotted closes the input row below the field.
        Dotted()
    }
}

// minutes since midnight to a time of day; a full day or more reads as midnight
fun clock(minute: Int): LocalTime =
    if (minute >= 1440) LocalTime.MIDNIGHT
    else LocalTime.of((minute / 60).coerceIn(0, 23), (minute % 60).coerceIn(0, 59))

// width of the widest time label, plus room around it
@Composable fun rememberTimeColumn(h24: Boolean): Dp {
    // Measures three sample times in the same style as AgendaRow's start time, takes the widest in
    // pixels, converts it to dp and adds 14.dp.
    val measurer = rememberTextMeasurer()
    val style = MaterialTheme.typography.titleMedium.copy(fontSize = Type.Small)
    val density = LocalDensity.current
    val locale = LocalConfiguration.current.locales[0]
    // Recomputed only when the clock mode, the first locale, the density or the font scale
    // changes.
    return remember(h24, locale, density.density, density.fontScale) {
        val widest = listOf(LocalTime.of(10, 58), LocalTime.of(12, 0), LocalTime.of(22, 58))
            .maxOf { measurer.measure(Words.time(it, h24), style).size.width }
        with(density) { widest.toDp() } + 14.dp
    }
}

/**
 * Picks the phrase for the shown day. All-day events read "all day", or "all day until" with the
 * end day when they span days. Timed events within one day give a start–end range. A timed event
 * spanning days gives "from" its start time on the first day, "until" its end time on the last
 * day, and "all day" on the days between.
 */
fun whenText(o: Occurrence, day: LocalDate, h24: Boolean): String {
    val multiDay = o.endDay > o.startDay
    return when {
        o.allDay && multiDay -> say(R.string.all_day_until, Words.short(o.endDay, day))
        o.allDay -> say(R.string.all_day)
        !multiDay -> Words.range(clock(o.startMinute), clock(o.endMinute), h24)
        day == o.startDay -> say(R.string.from_time, Words.time(clock(o.startMinute), h24))
        day == o.endDay -> say(R.string.until_time, Words.time(clock(o.endMinute), h24))
        else -> say(R.string.all_day)
    }
}

// string from the attached Resources, or from the built-in English table while there are none
private fun say(id: Int, vararg args: Any?): String {
    // resources is a top-level value; while it is null, strings come from Strings.English instead
    // of Android resources.
    val res = resources
    if (res == null) {
        // Maps the resource id to its name and then to that name's pattern; an id missing from
        // either table passes an empty pattern to format.
        val pattern = Strings.English.names[id]?.let { Strings.English.strings[it] }
        return Strings.English.format(pattern ?: "", *args)
    }
    // Plain getString when there are no arguments; otherwise the resource is used as a format
    // pattern.
    return if (args.isEmpty()) res.getString(id) else res.getString(id, *args)
}
