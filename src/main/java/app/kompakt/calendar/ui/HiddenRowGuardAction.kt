/*
 * A pointer-input block with an empty body, so it reads no pointer events.
 */
package app.kompakt.calendar.ui

import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl

private class HiddenRowGuardAction : suspend (SuspendingPointerInputModifierNodeImpl) -> Unit {
    override suspend fun invoke(node: SuspendingPointerInputModifierNodeImpl) {
    }
}
