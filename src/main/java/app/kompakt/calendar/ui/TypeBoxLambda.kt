/*
 * Wraps a call to TypeBox in a two-argument function for composition. The first argument must be
 * the ComposerImpl and the second is ignored. All other arguments are captured when the function
 * is built, and changed is passed on with its lowest bit set.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

fun TypeBoxLambda(text: String, onTextChange: Function1<Any?, Any?>, items: List<Any?>?, focusRequester: FocusRequester, onFocusChanged: Function1<Any?, Any?>, onClick: Function0<Any?>, modifier: Modifier, changed: Int): Function2<Any?, Any?, Any?> {
    return object : Function2<Any?, Any?, Any?> {
        override fun invoke(p1: Any?, p2: Any?): Any? {
            TypeBox(text, onTextChange, items, focusRequester, onFocusChanged, onClick, modifier, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(changed or 1))
            return Unit
        }
    }
}
