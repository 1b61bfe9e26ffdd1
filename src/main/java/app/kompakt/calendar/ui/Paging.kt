/*
 * Shows a column page by page: the user moves by whole pages with arrows, horizontal swipes or
 * accessibility actions, and never scrolls freely. PagedColumn composes every row at once, records
 * each row's top and height as it is placed, and starts the next page at the first row cut by the
 * bottom edge. PagedLazyColumn does the same from a LazyListState's visible items through cutRow.
 * Both grow bottom padding so the last page can start at a row, keep a stack of earlier positions
 * for going back, and let only one turn job run at a time. Both draw a white line over the cut row
 * and block touches on it. An optional Bar shows a thumb built from pagePlace or from item counts,
 * and barSeen keeps the bar showing for a screen once it has appeared there.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.kompakt.calendar.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Whether the page bar was already shown on a screen, by the screen's composite key hash.
val barSeen = HashMap<Int, Boolean>()

/**
 * Defaults to null; PagedColumn provides its own PageBreaks to its rows, and the pairs in its
 * extra map join the row bounds when looking for cuts.
 */
val LocalPageBreaks = staticCompositionLocalOf<PageBreaks?> { null }

/**
 * Draws a 48 dp touch target holding an 18 by 11 dp triangle. The enabled lambda is read
 * separately for semantics, click and drawing, so each use sees the current value; when it is
 * false the click does nothing, the triangle is grey and the node is marked disabled.
 */
@Composable
fun Arrow(previous: Boolean, enabled: () -> Boolean, onClick: () -> Unit) {
    val label = stringResource(if (previous) R.string.page_previous else R.string.page_next)
    Box(
        Modifier.size(48.dp)
            .semantics {
                contentDescription = label
                if (!enabled()) disabled()
            }
            .clickable(role = Role.Button) { if (enabled()) onClick() },
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.size(18.dp, 11.dp)) {
            val arrow = Path().apply {
                // For previous the apex is at the top middle, so the triangle points up; for next
                // it points down.
                if (previous) {
                    moveTo(0f, size.height)
                    lineTo(size.width / 2, 0f)
                    lineTo(size.width, size.height)
                } else {
                    moveTo(0f, 0f)
                    lineTo(size.width / 2, size.height)
                    lineTo(size.width, 0f)
                }
                close()
            }
            drawPath(arrow, if (enabled()) Color.Black else Color.LightGray)
        }
    }
}

/**
 * Stacks previous arrow, thumb track and next arrow. place gives the thumb's start and size as
 * shares of the track. With (0.5, 0.25) the thumb covers 50 to 75 percent of the track height and
 * both arrows are enabled. With (0, 1) both arrows are disabled.
 */
@Composable
fun Bar(place: () -> Pair<Float, Float>, onPrevious: () -> Unit, onNext: () -> Unit) {
    Column(
        Modifier.padding(end = Space.GutterEnd).width(48.dp).fillMaxHeight().padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Arrow(true, { place().first > 0f }, onPrevious)
        Box(Modifier.weight(1f).padding(vertical = 8.dp).width(9.dp)) {
            Canvas(Modifier.fillMaxSize()) {
                val (start, share) = place()
                drawRect(Color.Black, Offset(0f, size.height * start), Size(size.width, size.height * share))
            }
        }
        Arrow(false, { place().let { it.first + it.second < 1f } }, onNext)
    }
}

// Covers the part of the page below hiddenTop so the cut row takes no touches.
@Composable
fun HiddenRowGuard(hiddenTop: () -> Int?) {
    Box(
        Modifier.fillMaxSize()
            .layout { measurable, constraints ->
                val from = hiddenTop()
                // A null from gives zero height, so nothing is covered. With maxHeight 800 and
                // from 650, a 150 px box is placed at y 650.
                val height = if (from == null) 0 else (constraints.maxHeight - from).coerceAtLeast(0)
                val placeable = measurable.measure(constraints.copy(minHeight = height, maxHeight = height))
                layout(constraints.maxWidth, constraints.maxHeight) { placeable.place(0, from ?: 0) }
            }
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // Only the measured box placed at from receives this input, so touches above
                    // the cut row still reach the rows, while every change inside the box is
                    // consumed.
                    while (true) awaitPointerEvent().changes.forEach { it.consume() }
                }
            }
    )
}

/**
 * Rows are all composed in a vertical scroll that the user cannot drag; pages change only through
 * scrollTo in back and forward. With paging off, the thumb treats the content as one page.
 */
@Composable
fun PagedColumn(
    modifier: Modifier,
    bar: Boolean = true,
    barAtOnce: Boolean = false,
    paging: Boolean = true,
    content: PagedScope.() -> Unit
) {
    val breaks = remember { PageBreaks() }
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Holds the running turn in a plain array so writing it causes no recomposition; back and
    // forward start a turn only if no job is active.
    val busy = remember { arrayOfNulls<Job>(1) }
    val rows = PagedScope().apply(content).rows
    // A change in row keys, screen width or font scale resets history, target and pad, and cancels
    // the running turn.
    val layoutKey = Triple(
        rows.map { it.key },
        LocalConfiguration.current.screenWidthDp,
        LocalDensity.current.fontScale
    )
    // Row key to (top, height) in the column.
    val bounds = remember { HashMap<Any, Pair<Int, Int>>() }
    // Bumped whenever bounds change, so readers of the plain map refresh.
    val measured = remember { mutableIntStateOf(0) }
    // Cancels an unfinished turn when the layout key changes or the column leaves composition.
    DisposableEffect(layoutKey) { onDispose { busy[0]?.cancel() } }
    // Extra space under the last row so the last page can start at its break.
    val pad = rememberSaveable(layoutKey) { mutableIntStateOf(0) }
    val history = remember(layoutKey) { ArrayDeque<Int>() }
    val target = remember(layoutKey) { mutableIntStateOf(-1) }
    val headings = rows.filter { it.heading }.mapTo(HashSet<Any>()) { it.key }
    val screen = currentCompositeKeyHash
    // Starts shown if this screen showed the bar before, if barAtOnce is set, or if there are at
    // least 8 rows.
    val barShown = remember { mutableStateOf(barSeen[screen] ?: (barAtOnce || rows.size >= 8)) }

    // Start and height of the first row cut off by the bottom edge, or a plain step when a row is
    // taller than the page (height 0).
    fun nextStart(): Pair<Int, Int>? {
        val viewport = scroll.viewportSize
        val bottom = scroll.value + viewport
        // Rows and any extra breaks from PageBreaks are treated alike as (start, height) pairs.
        val all = bounds.values + breaks.extra.values.flatten()
        // Takes the nearest row that starts below the top, no lower than the bottom, and ends past
        // the bottom. The one-pixel slack absorbs rounding.
        var next = all.filter { (start, size) -> start + size > bottom + 1 && start > scroll.value && start <= bottom + 1 }
            .minByOrNull { it.first }
            ?: return if (all.any { (start, size) -> start + size > bottom + 1 }) {
                // No row can start the page, but one runs past the bottom, so step 90 percent of
                // the viewport, capped at maxValue. With viewport 1000, value 0 and maxValue 3000
                // the step is 900, reported with height 0. Null means the current page is the
                // last.
                min(scroll.maxValue, viewport * 9 / 10 + scroll.value) to 0
            } else {
                null
            }
        // Step back over headings that end right where the next row starts.
        while (true) {
            val current = next
            next = bounds.entries.firstOrNull { (key, value) ->
                key in headings && value.first > scroll.value && value.first < current.first &&
                    abs(value.first + value.second - current.first) <= 1
            }?.value ?: return current
        }
    }

    // Viewport offset where the cut row begins. It is null when nothing is cut, when the next step
    // is a plain step, or when the row starts at or below the viewport's bottom.
    fun hiddenFrom(): Int? {
        val (start, size) = nextStart() ?: return null
        if (size == 0) return null
        val from = start - scroll.value
        return if (from < scroll.viewportSize) from else null
    }

    // bounds is a plain map, so reading measured makes the state recompute when rows move;
    // scroll.value and viewportSize are also read. A single start yields a full thumb.
    val place = remember(layoutKey, paging) {
        derivedStateOf {
            measured.intValue
            val all = ArrayList(bounds.values + breaks.extra.values.flatten())
            val headingStarts = bounds.filterKeys { it in headings }.values.mapTo(HashSet()) { it.first }
            pagePlace(if (paging) pageStarts(all, scroll.viewportSize, headingStarts) else intArrayOf(0), scroll.value)
        }
    }
    if (bar) {
        LaunchedEffect(screen, place) {
            // More than one page means the share is below 1; the bar then shows and stays shown
            // for this screen through barSeen.
            snapshotFlow { paging && place.value.second < 1f }.first { it }
            barShown.value = true
            barSeen[screen] = true
        }
    }

    val back: () -> Unit = {
        if (busy[0]?.isActive != true) {
            busy[0] = scope.launch {
                // Pops the offset that the last forward turn left from; with no history, goes up
                // one viewport, not below 0.
                val start = history.removeLastOrNull() ?: max(0, scroll.value - scroll.viewportSize)
                scroll.scrollTo(start)
                target.intValue = start
            }
        }
    }
    val forward: () -> Unit = {
        if (busy[0]?.isActive != true) {
            busy[0] = scope.launch {
                // Returns on the last page before pushing history, so back is not disturbed.
                val (start, _) = nextStart() ?: return@launch
                history.addLast(scroll.value)
                if (start > scroll.maxValue) {
                    // scrollTo cannot pass maxValue, so pad grows by the gap. With maxValue 2000
                    // and start 2300 the pad grows by 300, and the turn waits up to a second for
                    // layout to raise maxValue.
                    pad.intValue += start - scroll.maxValue
                    withTimeoutOrNull(1000L) { snapshotFlow { scroll.maxValue }.first { it >= start } }
                }
                scroll.scrollTo(start)
                target.intValue = start
            }
        }
    }

    Row(modifier) {
        Box(pageSwipes(Modifier.weight(1f).fillMaxHeight(), forward, back)) {
            Column(
                Modifier.fillMaxSize()
                    .then(if (bar) Modifier else pageActions(back, forward))
                    .drawWithContent {
                        drawContent()
                        measured.intValue
                        // Reading measured redraws the line when rows move; the line is drawn
                        // after the content so it lies on top.
                        hiddenFrom()?.let { lastRowLine(this, it) }
                    }
                    .verticalScroll(scroll, enabled = false)
                    .onPlaced { breaks.coordinates = it }
            ) {
                CompositionLocalProvider(LocalPageBreaks provides breaks) {
                    rows.forEach { row ->
                        Column(Modifier.onPlaced {
                            val placed = it.positionInParent().y.roundToInt() to it.size.height
                            // Bumps measured only when a row's place really changed, so an
                            // unchanged placement triggers no new recompute.
                            if (bounds.put(row.key, placed) != placed) measured.intValue++
                        }) { row.content() }
                    }
                }
                if (pad.intValue > 0) {
                    Spacer(Modifier.height(with(LocalDensity.current) { pad.intValue.toDp() }))
                }
                // Drops bounds of rows no longer present, so they cannot become cut points.
                bounds.keys.retainAll(rows.map { it.key }.toSet())
            }
            HiddenRowGuard {
                measured.intValue
                hiddenFrom()
            }
        }
        if (bar && barShown.value) Bar({ place.value }, back, forward)
    }
}

/**
 * onTurn runs after each turn. markSpace pads top and bottom and turns off wholeTopRow. startAt is
 * an item index applied before the first touch. guard switches the white line and touch guard.
 * cutPoints maps an item index to distances up from its bottom.
 */
@Composable
fun PagedLazyColumn(
    modifier: Modifier,
    state: LazyListState = rememberLazyListState(),
    onTurn: () -> Unit = {},
    markSpace: Dp = 0.dp,
    startAt: Int? = null,
    guard: Boolean = true,
    cutPoints: Map<Int, IntArray>? = null,
    bar: Boolean = true,
    barAtOnce: Boolean? = null,
    content: PageItems.() -> Unit
) {
    val items = PageItems().apply(content)
    val keys = items.keys
    val layoutKey = Triple(
        keys.toList(),
        LocalConfiguration.current.screenWidthDp,
        LocalDensity.current.fontScale
    )
    val scope = rememberCoroutineScope()
    val busy = remember { arrayOfNulls<Job>(1) }
    // Measured height of each item by index.
    val heights = remember(layoutKey) { LinkedHashMap<Int, Int>() }
    DisposableEffect(layoutKey) { onDispose { busy[0]?.cancel() } }
    // Extra bottom padding so the last page can start at a row.
    val slack = remember { mutableIntStateOf(0) }
    val history = remember(layoutKey) { ArrayDeque<Pair<Int, Int>>() }
    val target = remember(layoutKey) { mutableStateOf(-1 to -1) }

    // Grows the bottom padding to at least needed and waits up to a second for the layout to take it.
    suspend fun room(needed: Int) {
        // Never shrinks the padding and returns at once if there is already enough.
        if (needed <= slack.intValue) return
        slack.intValue = needed
        withTimeoutOrNull(1000L) {
            snapshotFlow { state.layoutInfo.afterContentPadding }.first { it >= needed }
        }
    }

    // Starts a page turn unless one is still running.
    fun turn(body: suspend () -> Unit) {
        if (busy[0]?.isActive == true) return
        busy[0] = scope.launch { body() }
    }

    suspend fun backPage() {
        val info = state.layoutInfo
        // The full viewport height, padding included.
        val page = info.viewportEndOffset - info.viewportStartOffset
        state.scrollBy(-page.toFloat())
        val top = state.layoutInfo.visibleItemsInfo.firstOrNull()
        // If the new top row is partly scrolled away, is at most half a page tall, and there is
        // more above, the turn snaps to that row's start so it shows whole.
        if (state.firstVisibleItemScrollOffset > 0 && state.canScrollBackward && top != null && top.size <= page / 2) {
            state.scrollToItem(state.firstVisibleItemIndex, -info.viewportStartOffset)
        }
    }

    suspend fun forwardPage() {
        val info = state.layoutInfo
        // Records the heights of the visible items before the scroll, for later estimates.
        for (item in info.visibleItemsInfo) heights[item.index] = item.size
        val page = info.viewportEndOffset - info.viewportStartOffset
        val last = info.visibleItemsInfo.lastOrNull() ?: return
        val cutOff = info.visibleItemsInfo.firstOrNull { it.offset + it.size > info.viewportEndOffset + 1 }
        // The first row does not fit in the viewport, so the turn scrolls 90 percent of a page
        // through it instead of jumping.
        if (cutOff != null && cutOff.index == state.firstVisibleItemIndex) {
            // The top row is taller than the page: scroll through it.
            state.scrollBy(page * 0.9f)
            return
        }
        // Without a cut row, the page starts after the last visible item; past the end means this
        // is the last page and nothing moves.
        val next = cutRow(info, info.viewportEndOffset)?.index ?: (last.index + 1)
        val total = info.totalItemsCount
        if (next >= total) return
        // Unknown heights are guessed as the average of known ones, or as the last item's size if
        // none are known.
        val average = heights.values.average().toFloat().takeUnless { it.isNaN() } ?: last.size.toFloat()
        val rest = (next until total).sumOf { (heights[it]?.toFloat() ?: average).toDouble() }
        // Less than two pages of content left may not let the next row reach the top, so a page of
        // slack is added first.
        if (rest.toInt() < page * 2) room(page)
        state.scrollToItem(next, -info.viewportStartOffset)
        // Landing elsewhere means the list was clamped at its end; add another page of slack and
        // try again.
        if (state.firstVisibleItemIndex != next || state.firstVisibleItemScrollOffset != -info.viewportStartOffset) {
            room(slack.intValue + page)
            state.scrollToItem(next, -info.viewportStartOffset)
        }
        val after = state.layoutInfo
        val end = after.visibleItemsInfo.lastOrNull()
        slack.intValue = if (end != null && end.index == total - 1) {
            // Once the last item is visible, slack shrinks to the empty space under it plus 2 px.
            // Example: viewport end 1000 and last item ending at 700 give 302; otherwise the slack
            // is 0.
            max(0, after.viewportEndOffset - (end.offset + end.size)) + 2
        } else {
            0
        }
    }

    // Position as index and scroll offset, as stored in history and target.
    fun here() = state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset

    // When the list rests at its end with the top row partly scrolled away, moves on to the next row.
    suspend fun wholeTopRow() {
        val top = state.layoutInfo.visibleItemsInfo.firstOrNull() ?: return
        val over = state.firstVisibleItemScrollOffset
        // Skipped when markSpace is set, when the top row is whole, when the list can still move
        // forward, or when the top row is the last item.
        if (markSpace != 0.dp || over <= 0 || state.canScrollForward ||
            top.index + 1 >= state.layoutInfo.totalItemsCount
        ) return
        // Adds room for the visible rest of the top row plus 2 px. A 300 px row scrolled 120 px
        // adds 182.
        room(slack.intValue + top.size - over + 2)
        state.scrollToItem(top.index + 1, 0)
    }

    LaunchedEffect(Unit) {
        // Runs each time scrolling stops.
        snapshotFlow { state.isScrollInProgress }.collect { if (!it) wholeTopRow() }
    }
    // Counts gestures on the whole row; startAt is applied only while it is 0, so it never moves a
    // list that the user has touched.
    val touches = remember { MutableStateFlow(0) }
    LaunchedEffect(startAt, layoutKey) {
        if (startAt != null && touches.value == 0) {
            history.clear()
            state.scrollToItem(startAt)
            wholeTopRow()
            target.value = here()
        }
    }
    val screen = currentCompositeKeyHash
    // barAtOnce wins when given, then whether this screen showed the bar before, then whether
    // there are at least 6 items.
    val barShown = remember { mutableStateOf(barAtOnce ?: barSeen[screen] ?: (keys.size >= 6)) }
    val seen = remember(layoutKey) { HashSet<Int>() }
    // The thumb comes from item counts, not pages. With 20 items, 5 visible and first index 10, it
    // is (0.5, 0.25). With first index 18, 0.9 is capped at 0.75 so the thumb stays in the track.
    val place = remember(state, layoutKey) {
        derivedStateOf {
            val info = state.layoutInfo
            val total = info.totalItemsCount
            val first = info.visibleItemsInfo.firstOrNull()
            if (total == 0 || first == null) {
                0f to 1f
            } else {
                seen += first.index
                val share = (info.visibleItemsInfo.size.toFloat() / total).coerceIn(0f, 1f)
                (first.index.toFloat() / total).coerceIn(0f, 1f - share) to share
            }
        }
    }
    if (bar) {
        LaunchedEffect(screen) {
            // The bar appears once the list can scroll either way, and stays shown for this
            // screen.
            snapshotFlow { state.canScrollForward || state.canScrollBackward }.first { it }
            barShown.value = true
            barSeen[screen] = true
        }
    }
    val size = keys.size
    // Kept in an array so updating it does not recompose.
    val lastSize = remember { intArrayOf(0) }
    val screenHeight = with(LocalDensity.current) { LocalConfiguration.current.screenHeightDp.dp.roundToPx() }
    // Fewer items than before may leave the last page short; keep a screen of room under it.
    if (size < lastSize[0] && barShown.value) slack.intValue = max(slack.intValue, screenHeight)
    lastSize[0] = size
    // When the item count changes and the list no longer sits where the last turn left it, it is
    // scrolled back there. A target of -1 means no turn has happened yet.
    LaunchedEffect(size) {
        val (index, offset) = target.value
        if (index >= 0 && here() != target.value) {
            turn {
                state.scrollToItem(index, offset)
                onTurn()
            }
        }
    }

    val back: () -> Unit = {
        turn {
            val previous = history.removeLastOrNull()
            // Without history, backs up one viewport through backPage.
            if (previous != null) state.scrollToItem(previous.first, previous.second) else backPage()
            target.value = here()
            onTurn()
        }
    }
    val forward: () -> Unit = {
        turn {
            // Pushes the position before moving, so back returns exactly here.
            history.addLast(here())
            forwardPage()
            target.value = here()
            onTurn()
        }
    }

    Row(modifier.pointerInput(Unit) {
        awaitEachGesture {
            // Counts touches even when children consumed them, including touches on the guard.
            awaitFirstDown(requireUnconsumed = false)
            touches.value++
        }
    }) {
        Box(pageSwipes(Modifier.weight(1f).fillMaxHeight(), forward, back)) {
            LazyColumn(
                Modifier.fillMaxSize()
                    .then(if (bar) Modifier else pageActions(back, forward))
                    .then(
                        if (guard) {
                            Modifier.drawWithContent {
                                drawContent()
                                hiddenFrom(state.layoutInfo, cutPoints)?.let { lastRowLine(this, it) }
                            }
                        } else {
                            Modifier
                        }
                    ),
                state = state,
                contentPadding = PaddingValues(
                    0.dp,
                    markSpace,
                    0.dp,
                    with(LocalDensity.current) { slack.intValue.toDp() } + markSpace
                ),
                userScrollEnabled = false
            ) { items.addTo(this) }
            if (guard) HiddenRowGuard { hiddenFrom(state.layoutInfo, cutPoints) }
        }
        if (bar && barShown.value) Bar({ place.value }, back, forward)
    }
}

// First visible row below the top that runs past bottom, moved up over headings sitting right
// above it. A last visible heading with more rows after it counts as cut too.
fun cutRow(info: LazyListLayoutInfo, bottom: Int): LazyListItemInfo? {
    val top = info.viewportStartOffset
    val items = info.visibleItemsInfo
    // Skips a row starting within 1 px of the top, which is the page's own first row and cannot
    // move to a later page.
    var cut = items.indexOfFirst { it.offset > top + 1 && it.offset + it.size > bottom + 1 }
    if (cut < 0) {
        val last = items.lastOrNull() ?: return null
        // A heading is cut only if it is the last visible item, more items follow it, and it does
        // not sit at the top.
        if (last.contentType != "heading") return null
        if (last.index >= info.totalItemsCount - 1 || last.offset <= top + 1) return null
        cut = items.lastIndex
    }
    // Moves up over headings directly above the cut, but never to one at the top, so headings go
    // to the next page with their row.
    while (cut > 0 && items[cut - 1].contentType == "heading" && items[cut - 1].offset > top + 1) cut--
    return items[cut]
}

// Distance from the top of the viewport to where the cut row stops being readable.
fun hiddenFrom(info: LazyListLayoutInfo, cutPoints: Map<Int, IntArray>?): Int? {
    val row = cutRow(info, info.viewportEndOffset) ?: return null
    // Turns distances from the row's bottom into distances from its top, keeping the last that
    // fits. Row size 300 at offset 800, viewport end 1000 and points [250, 150] give 50 and 150;
    // 950 fits, so shown is 150. Without points the line sits at the row's top.
    val shown = cutPoints?.get(row.index)
        ?.map { row.size - it }
        ?.lastOrNull { row.offset + it <= info.viewportEndOffset }
        ?: 0
    val from = row.offset + shown - info.viewportStartOffset
    // A negative position is clamped to 0.
    return if (from >= 0) from else 0
}

// Draws a white line of one dp, rounded up to whole pixels, ending at y.
fun lastRowLine(scope: DrawScope, y: Int) {
    val thickness = ceil(scope.run { 1.dp.toPx() })
    // The line's bottom edge lies at y; with y 950 and 3 px thickness it spans 947 to 950.
    scope.drawRect(Color.White, Offset(0f, y - thickness), Size(scope.size.width, thickness))
}

@Composable
fun pageActions(onPrevious: () -> Unit, onNext: () -> Unit): Modifier {
    val previous = stringResource(R.string.page_previous)
    val next = stringResource(R.string.page_next)
    return Modifier.semantics {
        // Each action reports true, meaning it was handled.
        customActions = listOf(
            CustomAccessibilityAction(previous) { onPrevious(); true },
            CustomAccessibilityAction(next) { onNext(); true }
        )
    }
}

// Thumb start and size, as shares of the bar, for the page that holds offset.
fun pagePlace(starts: IntArray, offset: Int): Pair<Float, Float> {
    val count = starts.size
    if (count <= 1) return 0f to 1f
    // Page is the last start at or before offset plus 1. Within is the share of the way to the
    // next start, and 0 on the last page.
    var page = starts.indexOfLast { it <= offset + 1 }
    if (page < 0) page = 0
    val within = if (page < count - 1) {
        ((offset - starts[page]).toFloat() / (starts[page + 1] - starts[page])).coerceIn(0f, 1f)
    } else {
        0f
    }
    val share = 1f / count
    // Starts [0, 900, 1800] at offset 450 give page 0, within 0.5 and share 1/3, so the thumb
    // starts at about 0.167. At 1800 the start 2/3 is capped at 1 minus the share.
    return ((page + within) * share).coerceIn(0f, 1f - share) to share
}

// Offsets at which each page starts. A page starts at the first row cut by the previous page's
// bottom, moved up over headings directly above it, or steps nine tenths of a page into a row
// taller than the page.
fun pageStarts(bounds: ArrayList<Pair<Int, Int>>, viewport: Int, headingStarts: HashSet<Int>): IntArray {
    // No viewport or no rows gives a single page.
    if (viewport <= 0 || bounds.isEmpty()) return intArrayOf(0)
    val sorted = bounds.sortedBy { it.first }
    val end = sorted.maxOf { it.first + it.second }
    val starts = arrayListOf(0)
    var page = 0
    var first = 0
    // Caps the number of starts at 5000.
    while (starts.size < 5000) {
        val bottom = page + viewport
        // Rows starting at or above the page top belong to this page and cannot be the cut.
        while (first < sorted.size && sorted[first].first <= page) first++
        var cut = first
        // Viewport 1000 and rows (0, 400), (400, 400), (800, 400): the third row ends at 1200,
        // past 1001, so the next page starts at 800. From 800 nothing is cut or straddles, so the
        // starts are [0, 800].
        while (cut < sorted.size && sorted[cut].first + sorted[cut].second <= bottom + 1) cut++
        val next: Int
        if (cut < sorted.size) {
            while (cut > 0) {
                val above = sorted[cut - 1]
                if (above.first !in headingStarts || above.first <= page ||
                    abs(above.first + above.second - sorted[cut].first) > 1
                ) break
                cut--
            }
            next = sorted[cut].first
        } else {
            // Nothing is cut and no row straddles the bottom, so this page is the last.
            if (sorted.none { (start, size) -> start <= page && start + size > bottom + 1 }) break
            // Steps 90 percent into a tall row, but no further than a page before the end of
            // content.
            next = min(viewport * 9 / 10 + page, end - viewport)
        }
        // Stops when the start would not advance.
        if (next <= page) break
        starts += next
        page = next
    }
    return starts.toIntArray()
}

@Composable
fun pageSwipes(modifier: Modifier, onNext: () -> Unit, onPrevious: () -> Unit): Modifier {
    // pointerInput(Unit) never restarts; these states let it call the latest callbacks.
    val next = rememberUpdatedState(onNext)
    val prev = rememberUpdatedState(onPrevious)
    return modifier.pointerInput(Unit) {
        var total = 0f
        detectHorizontalDragGestures(
            onDragStart = { total = 0f },
            onDragEnd = {
                if (total > 80) prev.value() else if (total < -80) next.value()
            }
        ) { _, amount -> total += amount }
    }
}
