/*
 * Gives the sync framework the binder of one SyncAdapter shared by every binding.
 */
package app.kompakt.calendar.sync

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Binds the sync adapter to the Android sync framework. */
class SyncService : Service() {

    companion object {
        private var adapter: SyncAdapter? = null
    }

    override fun onBind(intent: Intent?): IBinder {
        // Locking the companion stops concurrent binds from creating two adapters.
        synchronized(Companion) {
            if (adapter == null) adapter = SyncAdapter(applicationContext, true, false)
        }
        return adapter!!.syncAdapterBinder
    }
}
