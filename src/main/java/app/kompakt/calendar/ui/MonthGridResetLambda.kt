/*
 * Returns a callback that ignores its argument and sets the vertical drag total held in the
 * FloatRef back to zero, for every classId.
 */
package app.kompakt.calendar.ui

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

fun MonthGridResetLambda(vertical: Ref.FloatRef, classId: Int): Function1<Offset, Any?> {
    return object : Function1<Any?, Any?> {
        override fun invoke(p1: Any?): Any? {
            when (classId) {
                0 -> vertical.element = 0f
                else -> vertical.element = 0f
            }
            return Unit
        }
    }
}
