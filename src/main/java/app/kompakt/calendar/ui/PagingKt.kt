/*
 * Turns vertical drags into page-turn signals by summing drag deltas and setting `ahead` or
 * `previous` to true once the total passes a fixed threshold; this code only ever sets them to
 * true.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref

suspend fun PointerInputScope.pageSwipeGesture(
  ahead: MutableState<Boolean>,
  previous: MutableState<Boolean>,
) {
  // Shared by the callbacks and zeroed on start, end and cancel, so no distance carries over
  // between drags.
  val offset = Ref.FloatRef()
  // Vertical distance a drag must cover before it turns the page.
  val threshold = 24.dp.toPx()
  detectVerticalDragGestures(
    onDragStart = { offset.element = 0f },
    onDragEnd = { offset.element = 0f },
    onDragCancel = { offset.element = 0f },
    onVerticalDrag = { change, dragAmount ->
      change.consume()
      offset.element += dragAmount
      if (offset.element <= -threshold) {
        // An upward drag gives negative deltas: at density 1, deltas of -10 then -15 reach -25,
        // which passes -24.
        ahead.value = true
        // Restarting the count lets one long drag turn several pages.
        offset.element = 0f
      } else if (offset.element >= threshold) {
        previous.value = true
        offset.element = 0f
      }
    },
  )
}
