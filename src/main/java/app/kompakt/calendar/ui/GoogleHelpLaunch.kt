package app.kompakt.calendar.ui

import android.content.Context
import android.content.Intent

internal class GoogleHelpLaunch(val store: Intent, val context: Context, val classId: Int) : (() -> Unit) {
    override fun invoke() {
        val which = this.classId
        val ctx = this.context
        val intent = this.store
        // Every classId starts the stored intent from the context.
        when (which) {
            0 -> ctx.startActivity(intent)
            1 -> ctx.startActivity(intent)
            else -> ctx.startActivity(intent)
        }
    }
}
