/*
 * A launchable block that only navigates back through nav.
 */
package app.kompakt.calendar.ui

import kotlinx.coroutines.CoroutineScope

internal class ImportScreenBackAction(private val nav: Nav) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        nav.back()
    }
}
