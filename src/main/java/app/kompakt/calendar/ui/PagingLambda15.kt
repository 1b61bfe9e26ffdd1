/*
 * Measures one child into the height that is left below a top offset and places it there. The
 * offset is height(), or maxHeight when that returns null, clamped to 0..maxHeight. The layout
 * always reports the full max width and height, and PagingLambda24 does the placing.
 */
package app.kompakt.calendar.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

class PagingLambda15(val height: () -> Int?) :
    (MeasureScope, Measurable, Constraints) -> MeasureResult {
    override fun invoke(
        scope: MeasureScope,
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
            val h = height() ?: constraints.maxHeight
            // With maxHeight 800 and height() 300, top is 300 and the child gets exactly 500. If
            // height() is 900, top clamps to 800 and the child gets 0.
            val top = h.coerceIn(0, constraints.maxHeight)
            val width = constraints.maxWidth
            // The content gets the height left below top and is placed there
            val bottom = constraints.maxHeight - top
            if (width < 0 || bottom < 0) throw IllegalArgumentException("width(" + width + ") and height(" + bottom + ") must be >= 0")
            val page = measurable.measure(Constraints(width, width, bottom, bottom))
            return scope.layout(
                constraints.maxWidth,
                constraints.maxHeight,
                emptyMap(),
                PagingLambda24(page, top),
            )
    }
}
