/*
 * Suspending callback that calls nav.back() and ignores the coroutine scope passed in.
 */
package app.kompakt.calendar.ui

import kotlinx.coroutines.CoroutineScope

class PickTimeBackAction(private val nav: Nav) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        nav.back()
    }
}
