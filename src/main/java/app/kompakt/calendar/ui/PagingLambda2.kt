/*
 * Returns the current BarPlace in state for every classId. A read inside an observed Compose scope
 * registers the dependency.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.State

class PagingLambda2(val state: State<BarPlace>, val classId: Int) :
    () -> BarPlace {
    override fun invoke(): BarPlace {
            return when (classId) {
                0 -> state.value
                else -> state.value
            }
    }
}
