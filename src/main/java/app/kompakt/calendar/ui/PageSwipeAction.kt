/*
 * Chooses a swipe action by comparing a recorded drag offset with a threshold.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

private class PageSwipeAction(
    private val ref: Ref.FloatRef,
    private val threshold: Float,
    private val left: MutableState<() -> Unit>,
    private val right: MutableState<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        // Below the negative threshold runs left, above the threshold runs right; exactly at
        // either bound nothing runs.
        when {
            ref.element < -threshold -> left.value()
            ref.element > threshold -> right.value()
        }
    }
}
