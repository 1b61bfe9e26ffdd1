/*
 * Serves as one function object for two unrelated jobs, chosen by classId. With id 0 it fills a
 * paged list scope with an optional backup note and one item per document block. With id 1 it
 * writes a row's accessibility semantics. Each constructor fixes classId and stores its arguments
 * in the shared text, flag and payload fields. invoke reads those fields back and casts them to
 * the types its branch expects.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.setContentDescription
import androidx.compose.ui.semantics.setRole_kuIjeqM
import androidx.compose.ui.semantics.setSelected
import com.calralin.mmd.`ThemeMMDKt$ThemeMMD$1`

class AboutLambda0 : (Any?) -> Unit {
    @JvmField
    val classId: Int

    @JvmField
    val text: String

    @JvmField
    val flag: Boolean

    // The block list for the about page, or the click action for the semantics
    @JvmField
    val payload: Any

    constructor(
        label: String,
        selected: Boolean,
        select: () -> Unit,
    ) {
        classId = 1
        text = label
        flag = selected
        payload = select
    }

    constructor(
        showDiskOnly: Boolean,
        blocks: List<*>,
        backup: String,
    ) {
        classId = 0
        flag = showDiskOnly
        payload = blocks
        text = backup
    }

    override fun invoke(p1: Any?) {
        when (classId) {
            0 -> {
                val showDiskOnly = flag
                val blocks = payload as List<*>
                val backup = text

                // The argument must be a PagedScope here; any other type throws
                // ClassCastException.
                p1 as PagedScope
                if (!showDiskOnly) {
                    // The backup text is drawn through AboutScreenRows kind 1 as a note block,
                    // under the fixed key english, ahead of all blocks.
                    p1.item("english", false, ComposableLambdaImpl(1754532953, AboutScreenRows(backup, 1), true))
                }

                // Keys come from list position, so three blocks get b0, b1 and b2, and reordering
                // the list moves keys between blocks.
                blocks.forEachIndexed { i, block ->
                    p1.item(
                        "b$i",
                        false,
                        ComposableLambdaImpl(1511850351, `ThemeMMDKt$ThemeMMD$1`(1, block as Doc.Block), true),
                    )
                }
            }

            else -> {
                val label = text
                val selected = flag
                val select = payload as () -> Unit

                p1 as SemanticsConfiguration
                setContentDescription(p1, label)
                setSelected(p1, selected)
                setRole_kuIjeqM(p1, 0)
                // The click action has no label and wraps the stored callback in RowsLambda33.
                p1[SemanticsActions.OnClick] = AccessibilityAction(null, RowsLambda33(select, 0))
            }
        }
    }
}
