package app.kompakt.calendar.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.text.TextLayoutResult
import okio.Okio

/**
 * `{ x -> state.value = x }`: stores the argument in [state]. [classId] selects the argument type.
 */
fun SetStateLambda(state: MutableState<Any?>, classId: Int): Function1<Any?, Any?> {
    return object : Function1<Any?, Any?> {
        override fun invoke(it: Any?): Any? {
            // A value whose type does not match the cast for classId throws ClassCastException
            // here.
            when (classId) {
                0 -> state.value = it as TextLayoutResult
                1 -> state.value = it as String
                // Ignores the argument: after saving the flag it always stores true, whatever
                // value was passed in.
                2 -> {
                    // Remember that places have been asked for
                    Okio.getPrefs().p.edit().putLong("askedPlaces", 1L).apply()
                    state.value = true
                }
                3 -> state.value = it as Boolean
                4, 5, 6, 7, 8, 9 -> state.value = it as String
                else -> state.value = (it as FocusStateImpl).isFocused
            }
            return Unit
        }
    }
}
