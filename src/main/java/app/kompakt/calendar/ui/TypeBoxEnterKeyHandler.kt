/*
 * Handles key events for a text box: both Enter keys are consumed, and onDone fires when the key
 * is released.
 */
package app.kompakt.calendar.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class TypeBoxEnterKeyHandler(private val onDone: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(k: KeyEvent): Boolean {
        val isEnter = k.key == Key.Enter ||
            k.key == Key.NumPadEnter
        if (isEnter) {
            // KeyDown is consumed but ignored, so one keystroke fires onDone once.
            if (k.type == KeyEventType.KeyUp) onDone()
            return true
        }
        // Other keys return false so they pass through.
        return false
    }
}
