/*
 * A shared counter flow that starts at zero.
 */
package app.kompakt.calendar

import kotlinx.coroutines.flow.MutableStateFlow

object Resumes {
    val count = MutableStateFlow(0)
}
