/*
 * At startup the application records itself in the companion, publishes its resources, loads sync
 * status and watches the whole calendar provider. Provider notifications are held back on the main
 * looper until 600 ms pass without another, then raise the changes counter once, so collectors
 * refresh after a burst settles. The stores are made by SyncFactory on first use and shared
 * through the companion.
 */
package app.kompakt.calendar

import android.app.Application
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import app.kompakt.calendar.store.Phone
import app.kompakt.calendar.store.Prefs
import app.kompakt.calendar.sync.Raws
import app.kompakt.calendar.sync.SyncFactory
import app.kompakt.calendar.sync.SyncStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class CalendarApp : Application() {
    val prefs: Prefs get() = Companion.prefs
    val phone: Phone get() = Companion.phone

    override fun onCreate() {
        super.onCreate()
        instance = this
        app.kompakt.calendar.resources = resources
        SyncStatus.load(this)
        val handler = Handler(Looper.getMainLooper())
        // Counts calendar provider changes so observers can refresh.
        val bump = Runnable { bump() }
        runCatching {
            // Debounces bursts of provider notifications into a single bump.
            val observer = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) {
                    handler.removeCallbacks(bump)
                    // Each notification cancels the pending bump and schedules it anew, so calls
                    // 100 ms apart yield one bump 600 ms after the last.
                    handler.postDelayed(bump, 600L)
                }
            }
            // A registration failure is caught, so startup still completes.
            contentResolver.registerContentObserver(CalendarContract.CONTENT_URI, true, observer)
        }
    }

    companion object {
        lateinit var instance: CalendarApp

        val raws by lazy { SyncFactory(1)() as Raws }
        val prefs by lazy { SyncFactory(2)() as Prefs }
        val phone by lazy { SyncFactory(3)() as Phone }

        private val changed = MutableStateFlow(0)
        val changes = changed.asStateFlow()

        fun bump() { changed.value += 1 }
    }
}
