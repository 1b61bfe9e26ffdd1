package app.kompakt.calendar.ui

import android.content.Context
import android.content.Intent

internal class GoogleHelpLaunch(val store: Intent, val context: Context, val classId: Int) : (() -> Unit) {
    override fun invoke() {
        val which = this.classId
        val ctx = this.context
        val intent = this.store
        // Every classId opens the same Google help screen with the stored intent and context.
        when (which) {
            0 -> Doc.startGoogleHelpScreen(ctx, intent)
            1 -> Doc.startGoogleHelpScreen(ctx, intent)
            else -> Doc.startGoogleHelpScreen(ctx, intent)
        }
    }
}
