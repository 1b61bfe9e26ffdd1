/*
 * Suspends for as long as a done bar should stay up, then calls onGone. The base wait is 10 s when
 * told carries an undo action and 4 s otherwise. When a manager is given, the platform's
 * recommended accessibility timeout replaces it.
 */
package app.kompakt.calendar.ui

import androidx.compose.ui.platform.AccessibilityManager
import androidx.compose.ui.platform.AndroidAccessibilityManager
import androidx.compose.ui.platform.Api29Impl
import kotlinx.coroutines.delay

internal suspend fun doneBarTimeout(told: Told, manager: AccessibilityManager?, onGone: () -> Unit) {
    val undoable = told.undo != null
    var timeout = if (undoable) 10000L else 4000L
    if (manager != null) {
        // A non-null manager must be an AndroidAccessibilityManager, or the cast throws.
        val androidManager = manager as AndroidAccessibilityManager
        if (timeout < Int.MAX_VALUE) {
            // Content flags: icons and text, plus controls when an undo action is offered.
            val contentFlags = if (undoable) 7 else 3
            val recommended = Api29Impl.getRecommendedTimeoutMillis(
                androidManager.accessibilityManager,
                timeout.toInt(),
                contentFlags
            )
            // A recommended Int.MAX_VALUE is widened to Long.MAX_VALUE, so the delay then
            // effectively never ends.
            timeout = if (recommended == Int.MAX_VALUE) Long.MAX_VALUE else recommended.toLong()
        }
    }
    // If the coroutine is cancelled during the delay, delay throws and onGone is not called.
    delay(timeout)
    onGone()
}
