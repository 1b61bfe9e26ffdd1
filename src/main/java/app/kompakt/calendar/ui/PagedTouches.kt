package app.kompakt.calendar.ui

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round
import kotlinx.coroutines.flow.MutableStateFlow

// Publishes where the list is currently touched, or null while no pointer is down.
internal suspend fun SuspendingPointerInputModifierNodeImpl.pagedTouches(touches: MutableStateFlow<IntOffset?>) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass sees each event before child elements can consume it, so touches
            // still get reported.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Once no pointer is pressed this publishes null; with several fingers down, the first
            // pressed one wins.
            touches.value = event.changes.firstOrNull { it.pressed }?.position?.round()
        }
    }
}
