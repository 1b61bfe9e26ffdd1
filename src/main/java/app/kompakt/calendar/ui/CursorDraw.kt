package app.kompakt.calendar.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/** Draws the caret over the field's content while it is focused.
  *
  * `offset[0]` is where the text currently sits; in a scrollable field it
  * follows the caret so the caret stays inside the pane. */
class CursorDraw(
    private val value: TextFieldValue,
    private val scrollable: Boolean,
    private val offset: FloatArray,
    private val layout: MutableState<TextLayoutResult?>,
    private val focused: MutableState<Boolean>,
) : (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) {
        // The text is drawn first so the caret lands on top of it.
        scope.drawContent()
        val textLayout = layout.value ?: return
        if (!focused.value) return
        val color = Color.Black
        val selection = value.selection
        if (selection.collapsed) {
            // The selection is clamped to the laid-out text, which can be shorter than the current
            // value.
            val caretIndex = selection.start.coerceIn(0, textLayout.layoutInput.text.text.length)
            val caret = textLayout.getCursorRect(caretIndex)

            val width = with(scope) { 2.dp.toPx() }
            val pane = scope.size

            var left = caret.left
            if (scrollable) {
                val maxOff = (textLayout.size.width - pane.width).coerceAtLeast(0f)
                when {
                    // This scrolls just enough to bring the caret into view. With pane 100, width
                    // 2, offset 0 and the caret at 150, offset becomes 52 and the caret sits at
                    // 98.
                    left < offset[0] -> offset[0] = left
                    left > offset[0] + pane.width - width -> offset[0] = left - pane.width + width
                }
                // One caret width past the text end is allowed so a caret after the last character
                // stays visible.
                offset[0] = offset[0].coerceIn(0f, maxOff + width)
                left -= offset[0]
            }

            // Keep the whole line inside the pane, also at x=0 (empty field)
            // or at the right edge.
            val x = left.coerceIn(width / 2, (pane.width - width / 2).coerceAtLeast(width / 2))
            scope.drawLine(color, Offset(x, caret.top), Offset(x, caret.bottom), width)
        }
    }
}
