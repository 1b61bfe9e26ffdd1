package app.kompakt.calendar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

/**
 * Runs the [Planner] with alerts on a worker thread, keeping the broadcast alive through
 * [goAsync] until the run is over.
 */
class PlanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast open after onReceive returns.
        val pending = goAsync()
        thread {
            try {
                Planner.run(context.applicationContext, keepWatching = true)
            } finally {
                // Finish even if the run throws, or the broadcast stays pending.
                pending.finish()
            }
        }
    }
}
