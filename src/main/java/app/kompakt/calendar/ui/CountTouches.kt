package app.kompakt.calendar.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlinx.coroutines.flow.MutableStateFlow

/** Counts every pointer event seen in the Initial pass. */
internal suspend fun AwaitPointerEventScope.countTouches(touches: MutableStateFlow<Int>) {
    while (true) {
        awaitPointerEvent(PointerEventPass.Initial)
        // Each event changes the value, so the StateFlow emits again and the check restarts.
        touches.value = touches.value + 1
    }
}
