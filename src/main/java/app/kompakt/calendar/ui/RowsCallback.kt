/*
 * Puts several unrelated one-argument callbacks behind one type: classId picks the branch, and
 * first and second hold that branch's captured values. Each branch casts the values to the types
 * it expects. Drawing branches take a DrawScope or ContentDrawScope. List-building branches take a
 * PagedScope and add items in a fixed order, and state branches write MutableState values. A cast
 * fails at run time if classId and the captured values do not match, so a new caller must pass
 * them in step.
 */
package app.kompakt.calendar.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.`TextLinkScope$StyleAnnotation$1$1$invoke$$inlined$onDispose$1`
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.TextLayoutResult
import app.kompakt.calendar.`MainActivityKt$Screens$3`
import app.kompakt.calendar.model.Mark
import java.time.YearMonth

/** Shared callback whose behaviour is chosen by [classId]. */
class RowsCallback(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
) : Function1<Any?, Any?> {
    /**
     * Fixes classId 4 and swaps the order: clearedState becomes first and valueState becomes
     * second, which is how branch 4 reads them.
     */
    constructor(valueState: MutableState<*>, clearedState: MutableState<*>) : this(4, clearedState, valueState)

    override fun invoke(input: Any?): Any? {
        when (classId) {
            0 -> {
                val drawScope = input as DrawScope
                val layoutResult = (second as MutableState<TextLayoutResult?>).value
                // Nothing is drawn until a layout result has been stored, for example by the else
                // branch writing into a shared state.
                if (layoutResult != null) {
                    val length = layoutResult.layoutInput.text.text.length
                    for (mark in first as List<Mark>) {
                        val start = mark.start
                        // A mark is drawn only when start < end <= text length. With a text of
                        // length 10, a mark from 8 to 12 is skipped, and a mark from 3 to 3 is
                        // skipped as empty.
                        if (start < length) {
                            val end = mark.end
                            if (end <= length && start < end) {
                                // Each kept range is painted with the Dots brush, following the
                                // outline that the layout gives for those characters.
                                drawScope.drawPath(
                                    path = layoutResult.getPathForRange(start, end),
                                    brush = Dots,
                                )
                            }
                        }
                    }
                }
            }

            // Adds three items keyed why, code and open. Only the open item carries the captured
            // Context and state.
            1 -> {
                val scope = input as PagedScope
                scope.item("why", false, `ComposableSingletons$AboutKt`.lambda_6)
                scope.item("code", false, `ComposableSingletons$AboutKt`.lambda_7)
                val openItem = `AboutKt$AboutScreen$1$1$1$2`(1, first as Context, second as MutableState<*>)
                scope.item("open", false, ComposableLambdaImpl(-2087477346, openItem, true))
            }

            // Adds items in a fixed order, all with null keys except one item per Document entry,
            // which is keyed by its name. The document items fall between the fixed header items
            // and the closing items.
            2 -> {
                val scope = input as PagedScope
                scope.item(null, false, `ComposableSingletons$AboutKt`.lambda_1)
                val titleItem = `AboutKt$AboutScreen$1$1$1$1`(first as String, 0)
                scope.item(null, false, ComposableLambdaImpl(124219185, titleItem, true))
                scope.item(null, false, `ComposableSingletons$AboutKt`.lambda_2)
                scope.item(null, false, `ComposableSingletons$AboutKt`.lambda_3)
                scope.item(null, false, `ComposableSingletons$AboutKt`.lambda_4)
                val nav = second as Nav
                for (document in Document.entries) {
                    val documentItem = `AboutKt$AboutScreen$1$1$1$2`(0, document, nav)
                    scope.item(document.name, false, ComposableLambdaImpl(-1231685530, documentItem, true))
                }
                val screensItem = `MainActivityKt$Screens$3`(nav, 1)
                scope.item(null, false, ComposableLambdaImpl(1335768749, screensItem, true))
                scope.item(null, false, `ComposableSingletons$AboutKt`.lambda_5)
            }

            // Turns an integer offset into a month string. Input 0 keeps first's month, 1 gives
            // the next month and -1 the previous one, and plusMonths carries over year boundaries.
            3 -> {
                val month = (first as YearMonth).plusMonths((input as Int).toLong()).toString()
                (second as MutableState<String>).value = month
            }

            // Writes the input into the value state and clears the other state in the same call.
            4 -> {
                (second as MutableState<String>).value = input as String
                (first as MutableState<String>).value = ""
            }

            // Clips the content to a vertical band from top to bottom and paints white over
            // whatever lies outside that band.
            5 -> {
                val scope = input as ContentDrawScope
                val layoutInfo = (first as LazyListState).layoutInfo
                val viewportStartOffset = layoutInfo.viewportStartOffset
                val linePositions = second as Map<Int, IntArray>?
                val hiddenFrom = hiddenFrom(layoutInfo, linePositions)
                // Content below this position is hidden.
                val bottom =
                    if (hiddenFrom == null) {
                        scope.size.height
                    } else {
                        // A hidden position beyond the height is clamped. For example, 500 on a
                        // 400-pixel area becomes 400, so no bottom strip is painted.
                        hiddenFrom.toFloat().coerceIn(0f, scope.size.height)
                    }
                // Row cut off by the top edge of the viewport.
                val partialItem =
                    layoutInfo.visibleItemsInfo.firstOrNull {
                        // The one-pixel allowance keeps a row that starts just above the viewport
                        // from counting as cut off.
                        it.offset < viewportStartOffset - 1 && it.offset + it.size > viewportStartOffset
                    }
                val firstLine: Int? =
                    if (partialItem != null && linePositions != null) {
                        // Positions are measured up from the row's bottom edge. With offset -30,
                        // size 100, start 0 and positions 20, 50, 80, this gives 50, 20, -10, so
                        // top is 20, the nearest line below the top.
                        linePositions[partialItem.index]
                            ?.map { partialItem.offset + partialItem.size - it }
                            ?.filter { it >= viewportStartOffset }?.minOrNull()
                    } else {
                        null
                    }
                val top =
                    if (firstLine != null) {
                        (firstLine - viewportStartOffset).toFloat().coerceIn(0f, bottom)
                    } else {
                        // With no partial row or no line data, nothing is hidden at the top.
                        0f
                    }
                // The clip and the white strips are skipped only when neither edge hides anything.
                if (hiddenFrom == null && top == 0f) {
                    scope.drawContent()
                } else {
                    // The white strips are drawn after the clipped content, so they cover the
                    // areas the clip left out.
                    scope.clipRect(0f, top, scope.size.width, bottom) {
                        scope.drawContent()
                    }
                    if (top > 0f) {
                        scope.drawRect(
                            color = Color.White,
                            size = Size(scope.size.width, top),
                        )
                    }
                    if (bottom < scope.size.height) {
                        scope.drawRect(
                            color = Color.White,
                            topLeft = Offset(0f, bottom),
                            size = Size(scope.size.width, scope.size.height - bottom),
                        )
                    }
                }
                if (linePositions == null) {
                    val lastItem =
                        layoutInfo.visibleItemsInfo.lastOrNull {
                            // The extra pixel lets a row that ends exactly at bottom, or one pixel
                            // past it, still count as the last row.
                            it.offset + it.size - viewportStartOffset <= 1 + bottom
                        }
                    if (lastItem != null) {
                        // A line is drawn only when no line positions were captured. It sits at
                        // the bottom of that row, measured from the viewport start.
                        lastRowLine(scope, lastItem.offset + lastItem.size - viewportStartOffset)
                    }
                }
            }

            // This is the only branch that does not return Unit. It returns the object built from
            // the map and the row as the result of the disposable effect.
            6 -> {
                input as DisposableEffectScope
                return `TextLinkScope$StyleAnnotation$1$1$invoke$$inlined$onDispose$1`(
                    6,
                    first as HashMap<*, *>,
                    second as PagedScope.Row,
                )
            }

            // Adds four fixed items keyed icloud, google, other and link. The davx item is added
            // after them only when the captured list is non-empty.
            7 -> {
                val scope = input as PagedScope
                val nav = second as Nav
                scope.item("icloud", false, ComposableLambdaImpl(914529348, `MainActivityKt$Screens$3`(nav, 6), true))
                scope.item("google", false, ComposableLambdaImpl(1053592827, `MainActivityKt$Screens$3`(nav, 7), true))
                scope.item("other", false, ComposableLambdaImpl(-1986592452, `MainActivityKt$Screens$3`(nav, 8), true))
                scope.item("link", false, ComposableLambdaImpl(-731810435, `MainActivityKt$Screens$3`(nav, 9), true))
                val accounts = first as List<*>
                if (!accounts.isEmpty()) {
                    val accountsItem = `SettingsScreensKt$AddAccountScreen$1$2$1$5`(0, accounts)
                    scope.item("davx", false, ComposableLambdaImpl(-1013473505, accountsItem, true))
                }
            }

            else -> {
                // The new layout is stored before it is forwarded, so the state already holds it
                // when the captured callback runs.
                val result = input as TextLayoutResult
                (second as MutableState<TextLayoutResult?>).value = result
                (first as (TextLayoutResult) -> Unit).invoke(result)
            }
        }
        // Every branch except 6 ends here with Unit.
        return Unit
    }
}
