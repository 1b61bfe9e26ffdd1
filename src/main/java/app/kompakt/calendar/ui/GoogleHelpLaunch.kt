package app.kompakt.calendar.ui

import android.content.Context
import android.content.Intent

internal class GoogleHelpLaunch(val store: Intent, val context: Context, val classId: Int) : (() -> Unit) {
    override fun invoke() {
        // Every classId starts the stored intent from the context.
        context.startActivity(store)
    }
}
