/*
 * Shared Compose pieces for the calendar screens: headers and search bars with a back slot and a
 * black rule, list rows with dotted dividers, buttons, tabs, a bottom sheet, a timed notice bar
 * and small glyphs drawn on a Canvas. The glyph composables paint in Ink, using the DrawScope
 * stroke widths and paths at the end, so sizes follow screen density. Each clickable here passes a
 * remembered MutableInteractionSource and a null indication, so taps draw no ripple, and Role or
 * contentDescription semantics carry the meaning. StillTextField keeps its own TextFieldValue,
 * hides the built-in cursor and hands layout and focus state to CursorDraw. rememberToday reads
 * the date again only when either of two observed counters changes.
 */
package app.kompakt.calendar.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.R
import app.kompakt.calendar.Resumes
import com.calralin.mmd.components.text.TextMMD
import kotlinx.coroutines.delay
import java.time.LocalDate

/**
 * Minimum height of a ListRow, so rows with short text still line up on a fixed pitch.
 */
val ROW = 74.dp

/**
 * Plus sign inside a 48dp PressIcon, made of two round-capped strokes from 30% to 70% of each
 * axis. Both strokes cross at the canvas centre.
 */
@Composable
fun AddSquare(description: String, onClick: () -> Unit) =
    PressIcon(description, onClick) { Canvas(Modifier.fillMaxSize()) { drawLine(Ink, Offset(size.width * .30f, size.height * .5f), Offset(size.width * .70f, size.height * .5f), FLine, StrokeCap.Round); drawLine(Ink, Offset(size.width * .5f, size.height * .30f), Offset(size.width * .5f, size.height * .70f), FLine, StrokeCap.Round) } }

/**
 * When stop is true, the slot shows the close glyph with the stop_choosing description instead of
 * the back arrow. The whole full-height strip of width Space.BackSlot is the tap target, not only
 * the glyph.
 */
@Composable
fun BackSlot(onBack: () -> Unit, stop: Boolean = false) {
    val cd = stringResource(if (stop) R.string.stop_choosing else R.string.back)
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .width(Space.BackSlot).fillMaxHeight()
            .clickable(interaction, null, role = Role.Button, onClick = onBack)
            .semantics { contentDescription = cd },
        contentAlignment = Alignment.CenterStart
    ) {
        // Both glyphs start 19dp in from the slot's start, so switching between them does not move
        // the icon sideways.
        if (stop)
            Box(Modifier.padding(start = 19.dp)) { CloseGlyph(21.5.dp) }
        else
            Canvas(Modifier.padding(start = 19.dp).size(26.dp, 23.dp)) { drawPath(BackGlyph, Ink) }
    }
}

/**
 * A primary button is filled black with white text, and any other button is a 2.25dp black outline
 * with black text. When enabled is false, the click is switched off and the button is drawn at 30%
 * opacity.
 */
@Composable
fun BigButton(label: String, primary: Boolean = false, modifier: Modifier = Modifier, enabled: Boolean = true, height: Dp = 48.dp, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // Alpha comes before background and border in the chain, so the fill or outline fades together
    // with the label.
    val frame = modifier.fillMaxWidth().height(height).alpha(if (enabled) 1f else .30f)
        .then(if (primary) Modifier.background(Color.Black, shape) else Modifier.border(2.25.dp, Color.Black, shape))
    val interaction = remember { MutableInteractionSource() }
    Box(frame.clickable(interaction, null, enabled, role = Role.Button, onClick = onClick), contentAlignment = Alignment.Center) {
        // The label is kept to one line and ellipsized, so a long translation cannot make the
        // button taller than its height.
        TextMMD(label, color = if (primary) Color.White else Color.Black, fontSize = Type.Button, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Centred block with a 64dp illustration slot, then a heading, then each entry of lines as its own
 * centred paragraph. An empty lines list shows only the picture and the headline.
 */
@Composable
fun Centered(headline: String, lines: List<String>, illus: @Composable () -> Unit) =
    Column(Modifier.fillMaxWidth().padding(start = Space.Margin, top = 40.dp, end = Space.Margin, bottom = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(64.dp), contentAlignment = Alignment.TopStart) { illus() }
        TextMMD(headline, Modifier.padding(top = 32.dp).semantics { heading() }, fontSize = Type.Title, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
        lines.forEach { TextMMD(it, Modifier.padding(top = 6.dp), fontSize = Type.Label, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge) }
    }

/**
 * A drawing only: it has no click handler or semantics, so the row that holds it must handle taps
 * and announce the state. When checked, it is a black box with a white CheckShape, and otherwise a
 * 1.5dp outline.
 */
@Composable
fun Checkbox(checked: Boolean) {
    val shape = RoundedCornerShape(2.dp)
    Box(Modifier.size(19.5f.dp).then(if (checked) Modifier.background(Color.Black, shape) else Modifier.border(1.5f.dp, Color.Black, shape)), contentAlignment = Alignment.TopStart) {
        if (checked) Canvas(Modifier.fillMaxSize()) { drawPath(CheckShape, Color.White) }
    }
}

/**
 * The 8 by 14 dp canvas sets the shape of Chev, which scales to whatever size it is given.
 */
@Composable
fun Chevron(modifier: Modifier = Modifier) =
    Canvas(modifier.size(8.dp, 14.dp)) { drawPath(Chev, Ink) }

/**
 * An X drawn from corner to corner of a square canvas. Inside the Canvas, this.size is needed
 * because the size parameter in Dp hides DrawScope.size.
 */
@Composable
fun CloseGlyph(size: Dp) {
    Canvas(Modifier.size(size)) { drawLine(Ink, Offset(0f, 0f), Offset(this.size.width, this.size.height), CLine); drawLine(Ink, Offset(this.size.width, 0f), Offset(0f, this.size.height), CLine) }
}

/**
 * Centred credit text split by a 48 by 1 dp black rule. Every line except the last comes from
 * string resources.
 */
@Composable
fun Credits() = Column(Modifier.fillMaxWidth().padding(start = Space.Margin, top = 22.dp, end = Space.Margin, bottom = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    TextMMD(stringResource(R.string.credits_made_for), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    TextMMD(stringResource(R.string.credits_by, stringResource(R.string.credits_maker)), Modifier.padding(top = 2.dp), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
    Box(Modifier.padding(vertical = 16.dp).width(48.dp).height(1.dp).background(Color.Black))
    TextMMD(stringResource(R.string.credits_verse), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    TextMMD(stringResource(R.string.credits_verse_ref), Modifier.padding(top = 6.dp), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge)
    TextMMD("2026", Modifier.padding(top = 16.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium)
}

/**
 * Bottom notice bar for a Told. A null Told draws nothing and starts no timer.
 */
@Composable
fun DoneBar(told: Told?, onClick: () -> Unit, modifier: Modifier = Modifier) {
    if (told == null) return
    val a11y = LocalAccessibilityManager.current
    // The effect is keyed on told.id, so a new id restarts the countdown, while a Told with the
    // same id keeps the running timer. If the bar leaves composition first, the effect is
    // cancelled and onClick is not called by the timer.
    LaunchedEffect(told.id) {
        // Longer when an undo is offered; accessibility services may ask for more time
        val timeout = if (told.undo != null) 8000L else 2800L
        // With no accessibility manager, the plain 8000 or 2800 ms is used. Otherwise the manager
        // returns the time to wait, which may be longer, for example when the user has asked for
        // more time to act.
        delay(a11y?.calculateRecommendedTimeoutMillis(timeout, containsText = true, containsControls = told.undo != null) ?: timeout)
        onClick()
    }
    // Swallows taps so they don't reach the content underneath
    Column(modifier.fillMaxWidth().background(Color.White).clickable(remember { MutableInteractionSource() }, null) {}) {
        Box(Modifier.fillMaxWidth().height(Space.Rule).background(Color.Black))
        Row(
            Modifier.fillMaxWidth().height(69.dp).padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextMMD(
                told.message,
                Modifier.weight(1f).semantics { liveRegion = LiveRegionMode.Polite },
                fontSize = Type.Label,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyLarge
            )
            // Copied to a local val so the null check smart-casts. A property read through told
            // cannot be smart-cast.
            val undo = told.undo
            if (undo != null) {
                val interaction = remember { MutableInteractionSource() }
                // onClick runs before undo, so the bar is told to close before the undo action
                // makes its own changes. The outer box keeps a 48dp minimum touch height around
                // the 32dp drawn outline.
                Box(Modifier.heightIn(min = 48.dp).padding(start = 8.dp).clickable(interaction, null, role = Role.Button) { onClick(); undo.invoke() }, contentAlignment = Alignment.Center) {
                    Box(Modifier.height(32.dp).border(2.25.dp, Color.Black, RoundedCornerShape(8.dp)).padding(horizontal = 7.dp), contentAlignment = Alignment.Center) {
                        TextMMD(stringResource(R.string.undo), fontSize = Type.Small, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
            // Closing by hand calls the same onClick as the timer, so onClick may be called more
            // than once for one Told.
            PressIcon(stringResource(R.string.close), onClick) { CloseGlyph(21.5.dp) }
        }
    }
}

/**
 * Draws a dotted line: 2 px dashes every 6 px, starting at x = 0. Because the steps are in pixels,
 * not dp, the dots sit closer together on denser screens. For example, a width of 20 px gives
 * dashes starting at 0, 6, 12 and 18.
 */
@Composable
fun Dotted(modifier: Modifier = Modifier) =
    Canvas(modifier.fillMaxWidth().height(1.dp)) {
        val y = size.height / 2
        var x = 0f
        while (x < size.width) { drawLine(Ink, Offset(x, y), Offset(x + 2f, y), DashWidth); x += 6f }
    }

/**
 * Emits two siblings, the title row and then a Space.Rule black rule, so the caller's layout
 * decides where the rule goes (under the row in a Column). A back handler replaces the start
 * margin with BackSlot, whose glyph carries its own inset.
 */
@Composable
fun Header(title: String, back: (() -> Unit)? = null, showBack: Boolean = false, onCaret: (() -> Unit)? = null, caretLabel: String? = null, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().height(Space.Header).padding(start = if (back != null) 0.dp else Space.Margin, top = 3.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        if (back != null) BackSlot(back, false)
        // Semantics are added only when the title is tappable. A null caretLabel then gives an
        // empty description.
        val tap = if (onCaret != null) Modifier.clickable(remember { MutableInteractionSource() }, null, role = Role.Button, onClick = onCaret).semantics { contentDescription = caretLabel ?: "" } else Modifier
        // The title takes all space left after the back slot, so trailing content sits at the end
        // of the row, and a long title is ellipsized before it pushes trailing items off.
        TextMMD(title, Modifier.weight(1f).then(tap), fontSize = 26.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleLarge)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { trailing() }
    }
    Box(Modifier.fillMaxWidth().height(Space.Rule).background(Color.Black))
}

/**
 * The clickable box keeps a 48dp minimum height around the 36dp drawn outline, so the touch target
 * is larger than the border.
 */
@Composable
fun HeaderButton(label: String, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    Box(Modifier.heightIn(min = 48.dp).padding(end = 4.dp).clickable(interaction, null, role = Role.Button, onClick = onClick), contentAlignment = Alignment.Center) {
        Box(Modifier.height(36.dp).border(2.25.dp, Color.Black, RoundedCornerShape(9.dp)).padding(horizontal = 10.dp), contentAlignment = Alignment.Center) {
            TextMMD(label, fontSize = Type.Button, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Section title with heading semantics, so screen readers can jump between sections.
 */
@Composable
fun Heading(text: String) =
    TextMMD(text, Modifier.padding(start = Space.Margin, top = Space.Section, end = Space.Margin, bottom = 2.dp).semantics { heading() }, fontSize = Type.Label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)

/**
 * A row is tappable only when onClick is given, so onLongClick alone does nothing. Like Header, it
 * emits two siblings, the row and then its dotted divider.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ListRow(label: String, detail: String? = null, leading: (@Composable () -> Unit)? = null, checked: Boolean = false, subtitle: String? = null, chevron: Boolean = false, badge: String? = null, dot: String? = null, onLongClick: (() -> Unit)? = null, onClick: (() -> Unit)? = null) {
    val tap = if (onClick != null) {
        val interaction = remember { MutableInteractionSource() }
        Modifier.combinedClickable(interaction, null, role = Role.Button, onLongClickLabel = null, onLongClick = onLongClick, onClick = onClick)
    } else Modifier
    // mergeDescendants makes a screen reader read the label, detail and subtitle as one item. The
    // badge is shown nowhere on screen and only becomes its state description.
    val touch = Modifier.fillMaxWidth().heightIn(min = ROW).then(tap)
        .semantics(mergeDescendants = true) { badge?.let { stateDescription = it } }
    Row(touch.padding(end = Space.Margin), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The leading content gets its own start margin, and the text column adds another, so text
        // is inset twice when a leading item is present.
        if (leading != null) Box(Modifier.padding(start = Space.Margin)) { leading() }
        Column(Modifier.weight(1f).padding(start = Space.Margin, top = 12.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // The label is bold when the row is checked or has a subtitle, and normal only
                // when neither holds. Label and detail align on their first baselines even when
                // either wraps to two lines.
                TextMMD(label, Modifier.weight(1f).alignByBaseline(), fontSize = Type.Label, fontWeight = if (!checked && subtitle == null) FontWeight.Normal else FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.titleMedium)
                // The detail is end-aligned and capped at 170dp, so a long detail wraps or
                // ellipsizes instead of squeezing the label.
                detail?.let { TextMMD(it, Modifier.padding(start = 12.dp).widthIn(max = 170.dp).alignByBaseline(), fontSize = Type.Label, textAlign = TextAlign.End, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.titleMedium) }
            }
            if (subtitle != null) TextMMD(subtitle, Modifier.padding(top = 2.dp), fontSize = Type.Small, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
        }
        if (chevron) Chevron(Modifier.padding(start = 12.dp))
    }
    RowDivider(Space.Margin)
}

/**
 * Start-aligned paragraph with the screen's side margins. emphasis only switches the weight to
 * bold.
 */
@Composable
fun Note(text: String, modifier: Modifier = Modifier, emphasis: Boolean = false) =
    TextMMD(text, modifier.fillMaxWidth().padding(start = Space.Margin, top = Space.RowPad, end = Space.Margin, bottom = 4.dp), fontSize = Type.Label, fontWeight = if (emphasis) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Start, style = MaterialTheme.typography.bodyLarge)

/**
 * Fixed 48dp square touch target with its content centred, used by the glyph buttons. When enabled
 * is false, clicks are off but the look does not change.
 */
@Composable
fun PressIcon(description: String, onClick: () -> Unit, enabled: Boolean = true, content: @Composable () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier.size(48.dp).clickable(interaction, null, enabled, role = Role.Button, onClick = onClick).semantics { contentDescription = description },
        contentAlignment = Alignment.Center
    ) { content() }
}

/**
 * Dotted divider inset by start at the beginning and by Space.DividerEnd at the end.
 */
@Composable
fun RowDivider(start: Dp = Space.Margin) = Dotted(Modifier.padding(start = start, end = Space.DividerEnd))

/**
 * Like Header, it emits the row and then a black rule as siblings. BackSlot is always the plain
 * back arrow here, and the pill fills the rest of the row.
 */
@Composable
fun SearchHeader(value: String, onValueChange: (String) -> Unit, hint: String, onBack: () -> Unit, focus: Boolean = true) {
    Row(
        Modifier.fillMaxWidth().height(Space.Header).padding(top = 3.dp, end = Space.Margin),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        BackSlot(onBack)
        SearchPill(value, onValueChange, hint, Modifier.weight(1f), focus)
    }
    Box(Modifier.fillMaxWidth().height(Space.Rule).background(Color.Black))
}

/**
 * Focus is requested once, from an effect keyed on Unit, after the first composition has attached
 * the requester. Changing focus later has no effect.
 */
@Composable
fun SearchPill(value: String, onValueChange: (String) -> Unit, hint: String, modifier: Modifier, focus: Boolean) {
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { if (focus) focusRequester.requestFocus() }
    Row(
        modifier.fillMaxWidth().height(46.dp)
            .border(2.25.dp, Color.Black, RoundedCornerShape(23.dp))
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Magnifier glyph: a ring with radius 28% of the smaller side, centred at 48% of each
        // axis, and a handle from 28% to 76% along the diagonal.
        Canvas(Modifier.size(20.dp)) { drawLine(Ink, Offset(size.width * .28f, size.height * .28f), Offset(size.width * .76f, size.height * .76f), DivWidth, StrokeCap.Round); drawCircle(Ink, size.minDimension * .28f, Offset(size.width * 0.48f, size.height * 0.48f), style = DividerLine) }
        // The hint and the field share one box, with the field drawn over the hint. The hint shows
        // only while value is empty, so it disappears with the first typed character.
        Box(Modifier.weight(1f).padding(start = 10.dp), contentAlignment = Alignment.CenterStart) {
            if (value.isEmpty()) TextMMD(hint, color = Grey, fontSize = Type.Label, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleMedium)
            StillTextField(value, onValueChange, Modifier.fillMaxWidth().focusRequester(focusRequester), MaterialTheme.typography.titleMedium.copy(color = Color.Black, fontSize = Type.Label), true)
        }
    }
}

/**
 * Modal panel at the bottom of the screen. The system back action and taps on the full-screen
 * layer behind the panel both call onDismiss.
 */
@Composable
fun Sheet(title: String, subtitle: String?, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    BackHandler(onBack = { onDismiss() })
    Box(Modifier.fillMaxSize()) {
        // The dismiss layer comes first, so the panel drawn after it sits on top and receives its
        // own taps.
        Box(Modifier.fillMaxSize().clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss))
        // The no-op clickable stops taps on the panel from falling through to the dismiss layer
        // below.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.White)
                .clickable(remember { MutableInteractionSource() }, null) {}
        ) {
            Box(Modifier.fillMaxWidth().height(Space.Rule).background(Color.Black))
            TextMMD(title, Modifier.fillMaxWidth().padding(start = Space.Margin, top = 28.dp, end = Space.Margin).semantics { heading() }, fontSize = Type.Title, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
            if (subtitle != null) TextMMD(subtitle, Modifier.fillMaxWidth().padding(start = Space.Margin, top = 6.dp, end = Space.Margin), fontSize = Type.Label, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
            // Content items are spaced 16dp apart, with 12dp side padding rather than
            // Space.Margin.
            Column(
                Modifier.padding(start = 12.dp, top = 28.dp, end = 12.dp, bottom = 13.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) { content() }
        }
    }
}

/**
 * Three horizontal tracks at 30%, 50% and 70% of the height, with knobs at 35%, 70% and 35% of the
 * width.
 */
@Composable
fun Sliders(description: String, onClick: () -> Unit) =
    PressIcon(description, onClick) {
        Canvas(Modifier.fillMaxSize()) {
            listOf(0.30f, 0.5f, 0.70f).forEachIndexed { i, y ->
                val knob = size.width * if (i == 1) .70f else .35f
                drawLine(Ink, Offset(size.width * .10f, size.height * y), Offset(size.width * .90f, size.height * y), DivWidth)
                // Each knob is first filled white and then outlined, so the track line is hidden
                // under the knob.
                drawCircle(Color.White, 2.6.dp.toPx(), Offset(knob, size.height * y)); drawCircle(Ink, 2.6.dp.toPx(), Offset(knob, size.height * y), style = DividerLine)
            }
        }
    }

/**
 * The box keeps its 24dp height even when text is empty, so content below does not jump when a
 * status appears or clears.
 */
@Composable
fun StatusLine(text: String) =
    Box(Modifier.fillMaxWidth().height(24.dp).padding(horizontal = Space.Margin), contentAlignment = Alignment.CenterStart) {
        if (text.isNotEmpty()) TextMMD(text, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }

/**
 * Equal-width tabs. sel is compared by index and is not range-checked, so a value outside the list
 * simply leaves no tab selected.
 */
@Composable
fun Tabs(list: List<String>, sel: Int, onSelect: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.Margin),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        list.forEachIndexed { i, t ->
            val interaction = remember { MutableInteractionSource() }
            Column(
                Modifier.weight(1f).clickable(interaction, null, role = Role.Tab) { onSelect(i) }.semantics { selected = i == sel },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                TextMMD(
                    t,
                    Modifier.padding(vertical = 12.dp),
                    fontWeight = if (i == sel) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.titleMedium
                )
                // Unselected tabs draw a transparent underline of the same height, so every label
                // stays at the same vertical position.
                Box(Modifier.fillMaxWidth().height(Space.Rule).background(if (i == sel) Color.Black else Color.Transparent))
            }
        }
    }
    // A 1dp rule across the full width, emitted after the tab row, which the selected tab's
    // thicker underline sits on.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Color.Black))
}

/** The one colour the glyphs are drawn in. */
val Ink = Color.Black

// Stroke widths of the glyphs, in pixels of the canvas they are drawn on.
val DrawScope.FLine get() = 2.25.dp.toPx()
val DrawScope.CLine get() = 2.25.dp.toPx()
val DrawScope.DivWidth get() = 1.5.dp.toPx()
val DrawScope.DashWidth get() = 1.dp.toPx()
/**
 * A stroke style. Passing it to drawCircle outlines the circle instead of filling it.
 */
val DrawScope.DividerLine get() = Stroke(DivWidth)

/** A solid arrow pointing back, filling its canvas. */
val DrawScope.BackGlyph
    get() = Path().apply {
        // The head is a triangle h/2 deep, and the shaft runs from there to the right edge between
        // 38% and 62% of the height. On BackSlot's 26 by 23 dp canvas, that is an 11.5dp head and
        // a 14.5dp shaft about 5.5dp thick.
        val w = size.width; val h = size.height
        moveTo(0f, h / 2); lineTo(h / 2, 0f); lineTo(h / 2, h * .38f); lineTo(w, h * .38f)
        lineTo(w, h * .62f); lineTo(h / 2, h * .62f); lineTo(h / 2, h); close()
    }

/** A chevron pointing forward, filling its canvas. */
val DrawScope.Chev
    get() = Path().apply {
        // Outer points at the top-left, middle-right and bottom-left corners, with an inner notch
        // at 65% of the width. That leaves each arm 20% of the height thick at the left edge; on
        // Chevron's 8 by 14 dp canvas, the notch sits 5.2dp in.
        val w = size.width; val h = size.height
        moveTo(0f, 0f); lineTo(w, h / 2); lineTo(0f, h); lineTo(0f, h * .8f); lineTo(w * .65f, h / 2); lineTo(0f, h * .2f); close()
    }

/** A check mark, filling its canvas. */
val DrawScope.CheckShape
    get() = Path().apply {
        // A six-point filled outline: a short left arm ending near the middle, and a long right
        // arm up to the top-right, meeting at the bottom point at 42% of the width.
        val w = size.width; val h = size.height
        moveTo(w * .18f, h * .52f); lineTo(w * .30f, h * .40f); lineTo(w * .42f, h * .58f)
        lineTo(w * .72f, h * .22f); lineTo(w * .84f, h * .34f); lineTo(w * .42f, h * .80f); close()
    }

/** A text field whose caret stands still instead of blinking; CursorDraw draws it. */
@Composable
fun StillTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
    textStyle: TextStyle,
    singleLine: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    // The field's own value keeps the selection across recompositions. On first use, the caret
    // starts at the end of the text.
    val field = remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // A value changed from outside replaces the text and puts the caret at its end.
    if (field.value.text != value) field.value = TextFieldValue(value, TextRange(value.length))
    // Last text layout, recorded in onTextLayout and read by CursorDraw to place the caret.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val focused = remember { mutableStateOf(false) }
    // One-element array remembered across recompositions and handed to CursorDraw. Writing to it
    // does not trigger recomposition.
    val offset = remember { FloatArray(1) }
    // onValueChange fires only when the text differs from value, so caret moves and selection
    // changes stay inside this field. The transparent cursorBrush hides the built-in blinking
    // caret, leaving CursorDraw's drawing as the only visible one.
    BasicTextField(
        field.value,
        { field.value = it; if (it.text != value) onValueChange(it.text) },
        modifier.onFocusChanged { focused.value = it.isFocused }
            .drawWithContent(CursorDraw(field.value, !singleLine, offset, layout, focused)),
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        onTextLayout = { layout.value = it; onTextLayout(it) },
        cursorBrush = SolidColor(Color.Transparent),
    )
}

/** Today's date, read again whenever the calendar data changes or the app resumes. */
@Composable
fun rememberToday(): LocalDate {
    // Each change of either counter reruns LocalDate.now() in the system default zone. Between
    // changes, the first date read is returned unchanged.
    val version by CalendarApp.changes.collectAsState()
    val resumes by Resumes.count.collectAsState()
    return remember(version, resumes) { LocalDate.now() }
}
