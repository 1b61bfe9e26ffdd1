/*
 * Turns a horizontal drag into a month step by summing the drag distance and deciding once, on
 * release.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.monthGridSwipe(threshold: Float, onMonth: (Int) -> Unit) {
    var total = 0f
    // With threshold 100, drags of -60 and -50 total -110 and call onMonth(1); totals within ±100
    // do nothing.
    detectHorizontalDragGestures(
        onDragStart = { total = 0f },
        onHorizontalDrag = { change, dx ->
            total += dx
            change.consume()
        },
        onDragEnd = {
            if (total < -threshold) onMonth(1) else if (total > threshold) onMonth(-1)
        },
    )
}
