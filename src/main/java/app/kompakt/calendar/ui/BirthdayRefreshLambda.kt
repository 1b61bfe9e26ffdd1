package app.kompakt.calendar.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import okio.Okio

internal class BirthdayRefreshLambda(
    private val days       : Int          ,
    private val scope      : CoroutineScope,
    private val ctx        : Context      ,
) : () -> Unit {

    /**
     * Saving comes first, so the refresh starts after the new reminder days are stored.
     */
    override fun invoke() {
        Okio.getPrefs().update { it.copy(birthdayReminder = days) }
        Doc.`BirthdaysScreen$refresh`(scope, ctx)
    }
}
