/*
 * Returns a callback that turns the accumulated vertical drag into a page step passed to onSwipe.
 */
package app.kompakt.calendar.ui

import kotlin.jvm.internal.Ref

fun MonthGridSwipeLambda(vertical: Ref.FloatRef, threshold: Float, onSwipe: Function1<Int, Any?>): Function0<*> {
    return object : Function0<Any?> {
        override fun invoke(): Any? {
            val dragged = vertical.element
            // With threshold 50, a drag of -80 gives 1, 60 gives -1 and 30 gives nothing; exactly
            // ±50 also counts.
            if (dragged <= (0f).minus(threshold)) {
                onSwipe.invoke(1)
            } else if (dragged >= threshold) {
                onSwipe.invoke(-1)
            }
            return Unit
        }
    }
}
