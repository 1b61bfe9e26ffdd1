/*
 * Click action that writes the chosen day count into the birthday reminder setting, then starts
 * birthdaysRefresh with the stored context on the IO dispatcher in the given scope.
 */
package app.kompakt.calendar.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import app.kompakt.calendar.CalendarApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BirthdayRefreshLambda(
    private val days       : Int          ,
    private val scope      : CoroutineScope,
    private val ctx        : Context      ,
) : () -> Unit {

    override fun invoke() {
        CalendarApp.prefs.update { it.copy(birthdayReminder = days) }
        scope.launch(Dispatchers.IO) { birthdaysRefresh(ctx) }
    }
}
