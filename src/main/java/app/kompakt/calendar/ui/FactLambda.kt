/*
 * Wraps a call to Fact in a two-argument function. The first argument must be the ComposerImpl and
 * the second is ignored. changed gets its lowest bit set and is passed through
 * AnchoredGroupPath.updateChangedFlags.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

fun FactLambda(label: String, value: String, detail: String, onClick: Function0<Any?>?, badge: String?, onBadgeClick: Function0<Any?>?, changed: Int, flags: Int): Function2<Any?, Any?, Any?> {
    return object : Function2<Any?, Any?, Any?> {
        override fun invoke(p1: Any?, p2: Any?): Any? {
            Fact(label, value, detail, onClick, badge, onBadgeClick, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(changed or 1), flags)
            return Unit
        }
    }
}
