/*
 * A suspending action that ignores its coroutine scope and moves the navigator back one screen.
 */
package app.kompakt.calendar.ui

import kotlinx.coroutines.CoroutineScope

internal class AccountBackAction(val nav: Nav) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val nav = this.nav
        nav.back()
    }
}
