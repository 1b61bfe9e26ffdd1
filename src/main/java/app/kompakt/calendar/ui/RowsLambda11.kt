/*
 * Draws or describes one list row from its index and the list size: id 0 paints a dashed one-pixel
 * divider along the row's bottom edge, and any other id sets the row's selected semantics. Both
 * branches return Unit.
 */
package app.kompakt.calendar.ui

import android.graphics.DashPathEffect

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposePathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.selected

class RowsLambda11(val index: Int, val size: Int, val id: Int) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        when (id) {
            0 -> {
                val drawScope = value as DrawScope
                // Dashed divider below every row but the last.
                if (index < size - 1) {
                    // Drawing at height - 0.5 centres the one-pixel stroke on the last pixel row,
                    // so it stays inside the row's bounds.
                    val start = Offset(0.0f, drawScope.size.height - 0.5f)
                    val end = Offset(drawScope.size.width, drawScope.size.height - 0.5f)
                    drawScope.drawLine(
                        Color.Black,
                        start,
                        end,
                        strokeWidth = 1.0f,
                        pathEffect = DashPathEffect(floatArrayOf(3.0f, 2.0f), 0.0f).asComposePathEffect()
                    )
                }
            }
            else -> {
                (value as SemanticsConfiguration).selected = index == size
            }
        }
        return Unit
    }
}
