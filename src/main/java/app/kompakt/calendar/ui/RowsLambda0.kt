/*
 * Acts as a one-argument function whose behaviour is chosen by id: most ids just call the stored
 * action, while id 1 treats the argument as a DrawScope and paints a rounded track with a thumb
 * whose size and position come from the BarPlace that the action returns. Every branch returns
 * Unit, so callers use it only for its side effects.
 */
package app.kompakt.calendar.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

class RowsLambda0(val action: (() -> Any?)?, val id: Int) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        when (id) {
            // Id 0 needs a non-null action and throws here if it is null, whereas ids 2 and above
            // skip a null action.
            0 -> action!!.invoke()
            1 -> {
                val drawScope = value as DrawScope
                // The action is read again on every draw, so the thumb follows whatever BarPlace
                // it yields at that moment; a null result draws nothing, not even the outline.
                val barPlace = action!!.invoke() as BarPlace?
                if (barPlace != null) {
                    val width = drawScope.size.width
                    // A corner radius of half the width makes both ends of the track and thumb
                    // fully round.
                    val half = width / 2
                    val radius = CornerRadius(half, half)
                    val color = Color.Black
                    // Outline of the track.
                    drawScope.drawRoundRect(
                        color,
                        cornerRadius = radius,
                        style = Stroke(width = with(drawScope) { 1.5.dp.toPx() })
                    )
                    // Clamping keeps an out-of-range span from making the thumb taller than the
                    // track or giving it a negative height.
                    val span = barPlace.span.coerceIn(0.0f, 1.0f)
                    // The thumb never gets shorter than 20dp unless the track itself is shorter.
                    val thumbHeight = max(
                        drawScope.size.height * span,
                        min(drawScope.size.height, with(drawScope) { 20.dp.toPx() })
                    )
                    // At span 1 the later start / (1 - span) would divide by zero, so the thumb is
                    // pinned to the top.
                    val top = if (span >= 1.0f) {
                        0.0f
                    } else {
                        // Example: with span 0.25 and start 0.375, position is 0.5, so on a 400px
                        // track with a 100px thumb (20dp being under 100px) the top lands at (400
                        // - 100) * 0.5 = 150px.
                        val position = (barPlace.start / (1.0f - span)).coerceIn(0.0f, 1.0f)
                        (drawScope.size.height - thumbHeight) * position
                    }
                    drawScope.drawRoundRect(
                        color,
                        topLeft = Offset(0.0f, top),
                        size = Size(width, thumbHeight),
                        cornerRadius = radius
                    )
                }
            }
            2 -> action?.invoke()
            3 -> action?.invoke()
            else -> action?.invoke()
        }
        return Unit
    }
}
