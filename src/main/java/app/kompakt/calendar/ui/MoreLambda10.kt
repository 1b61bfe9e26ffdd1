/*
 * Fills paged and lazy lists with rows, and draws a clipped paged column with a line under its
 * last visible row, picking one of four behaviours by case number. The five untyped fields are
 * cast differently in each case, so each id expects its own arrangement of captured values. The
 * single argument is the receiver: a PagedScope for cases 0 and 2, a LazyListScope for case 1, and
 * a ContentDrawScope for any other id. A mismatched capture or argument fails with
 * ClassCastException at the first cast that meets it.
 */
package app.kompakt.calendar.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.window.`AndroidPopup_androidKt$Popup$4$1`
import app.kompakt.calendar.AppItem
import app.kompakt.calendar.model.Repeat
import app.kompakt.calendar.store.Settings
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope

// List content and drawing lambdas, chosen by caseId; the captured values differ per case.
class MoreLambda10(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val caseId: Int,
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (caseId) {
            0 -> {
                val scope = p1 as PagedScope
                // Rows are added in this order: why, then show, then the optional birthday header
                // and reminder rows.
                scope.item("why", false, MoreComposableSingletons.whyContent)
                val coroutineScope = third as CoroutineScope
                val showState = fifth as MutableState<*>
                val context = first as Context
                val launcher = second as ManagedActivityResultLauncher<*, *>
                val settings = fourth as MutableState<Settings>
                val showContent = AppItem(context, launcher, coroutineScope, settings, showState)
                scope.item("show", false, ComposableLambdaImpl(-2093821692, showContent, true))
                // The header and four reminder rows are added only while the current settings have
                // birthdays switched on, and that state is read while the list is being built.
                if (settings.value.birthdays) {
                    scope.item("h", false, MoreComposableSingletons.headerContent)
                    // The list holds -1 followed by allDayReminder for 1, 2 and 7. Each value also
                    // forms the row key, so the first row gets the key r-1.
                    for (number in listOf(-1, allDayReminder(1), allDayReminder(2), allDayReminder(7))) {
                        val reminderContent = BirthdaysScreenItem(number, coroutineScope, context, settings)
                        scope.item("r$number", false, ComposableLambdaImpl(-1684242294, reminderContent, true))
                    }
                }
            }
            1 -> {
                val scope = p1 as LazyListScope
                val keyOf = DocLambda0(7)
                val items = first as List<*>
                // The size is read once here, so the lazy list asks for exactly items.size rows.
                // Each index is resolved against this same list by the key, content-type and
                // content lambdas.
                val size = items.size
                val key = `AndroidPopup_androidKt$Popup$4$1`(5, keyOf, items)
                val contentType = ItemsContentTypeLambda(2, items)
                val date = third as LocalDate
                val nav = fourth as Nav
                val month = fifth as YearMonth
                val currentMonth = second as YearMonth
                val itemContent = MonthsItemContent(items, currentMonth, date, nav, month)
                scope.items(size, key, contentType, ComposableLambdaImpl(-632812321, itemContent, true))
            }
            2 -> {
                val scope = p1 as PagedScope
                val editing = second as Editing
                val label = third as String
                val nav = fourth as Nav
                val neverContent = LinkRowLambda(label, editing, nav, 5)
                scope.item("never", false, ComposableLambdaImpl(-1902783205, neverContent, true))
                val date = fifth as LocalDate
                // One row follows the never row for each pair, in list order, keyed by the pair's
                // string. An empty list leaves only the never row and, if present, the kept row.
                for ((key, repeat) in first as List<Pair<String, Repeat>>) {
                    val rowContent = WeekRowItem(repeat, editing, date, nav)
                    scope.item(key, false, ComposableLambdaImpl(-1872817266, rowContent, true))
                }
                val keptRule = editing.keptRule
                // The kept row is added only when editing has a kept rule, and it always goes
                // last.
                if (keptRule != null) {
                    val keptContent = LinkRowLambda(keptRule, date, nav, 6)
                    scope.item("kept", false, ComposableLambdaImpl(-138122663, keptContent, true))
                }
            }
            else -> {
                val scope = p1 as ContentDrawScope
                // state read only; the value is not used
                (third as MutableIntState).intValue
                val hiddenRows = fifth as HashSet<*>
                val scrollState = first as ScrollState
                val rows = second as HashMap<*, Pair<Int, Int>>
                // pagedColumnHiddenFrom returns either null or an offset. With null the whole
                // content is drawn; otherwise drawing is clipped to the band from the top down to
                // that offset.
                val hiddenFrom = pagedColumnHiddenFrom(scrollState, rows, fourth as PageBreaks, hiddenRows)
                if (hiddenFrom == null) {
                    scope.drawContent()
                } else {
                    val clipBottom = hiddenFrom.toFloat()
                    scope.clipRect(0.0f, 0.0f, scope.size.width, clipBottom) {
                        scope.drawContent()
                    }
                }
                // visibleEnd is the bottom of what is shown, in scroll coordinates. For example, a
                // scroll of 200 with hiddenFrom 300 gives 500, and with no hidden offset a scroll
                // of 200 plus a 600 viewport gives 800.
                val visibleEnd = scrollState.value + (hiddenFrom ?: scrollState.viewportSize)
                // Only rows with positive height whose bottom (start plus height) lies no more
                // than one unit past visibleEnd count, and the largest such bottom wins. For
                // example, rows (0,100) and (100,400) with visibleEnd 500 give 500.
                val lastBottom = rows.values
                    .filter { (start, height) -> height > 0 && start + height <= visibleEnd + 1 }
                    .maxOfOrNull { (start, height) -> start + height }
                if (lastBottom != null) {
                    // The line position is moved back into viewport coordinates by subtracting the
                    // scroll value, for example 500 − 200 = 300. With no qualifying row, no line
                    // is drawn.
                    lastRowLine(scope, lastBottom - scrollState.value)
                }
            }
        }
    }
}
