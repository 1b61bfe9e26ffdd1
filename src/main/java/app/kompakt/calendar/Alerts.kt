package app.kompakt.calendar

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The reminders that are ringing now, and the notification that shows them. */
object Alerts {

    /** One instance that wants you now; [alerts] are the calendar's alert rows waiting for it. */
    data class Due(
        val eventId: Long, val begin: Long, val end: Long, val title: String,
        val location: String?, val allDay: Boolean, val alerts: List<Long>,
    )

    /** What rings and waits for an answer; AlertActivity shows it. */
    val due = MutableStateFlow(emptyList<Due>())
    val showing = due.asStateFlow()

    /** Adds [dues] to what rings, marks their alert rows fired and posts the notification. */
    fun fire(context: Context, dues: List<Due>) {
        if (dues.isEmpty()) return
        due.update { shown -> shown.filter { old -> dues.none { it.eventId == old.eventId && it.begin == old.begin } } + dues }
        setState(context, dues, CalendarContract.CalendarAlerts.STATE_FIRED)
        val settings = CalendarApp.prefs.now
        val nm = context.getSystemService(NotificationManager::class.java)
        // A channel's sound and vibration can't change once made, so each pair has its own.
        val channel = "reminders.${settings.sound}.${settings.vibrate}"
        nm.createNotificationChannel(
            NotificationChannel(channel, of(R.string.reminder), NotificationManager.IMPORTANCE_HIGH).apply {
                if (!settings.sound) setSound(null, null)
                enableVibration(settings.vibrate)
            },
        )
        val open = PendingIntent.getActivity(
            context, 7, Intent(context, AlertActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val shown = due.value
        nm.notify(
            7,
            Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(shown.joinToString(", ") { it.title.ifBlank { of(R.string.no_title) } })
                .setContentText(of(R.string.reminder))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .build(),
        )
    }

    /** Writes [state] into the calendar's alert rows of [dues]. */
    fun setState(context: Context, dues: List<Due>, state: Int) {
        val values = ContentValues().apply { put(CalendarContract.CalendarAlerts.STATE, state) }
        for (id in dues.flatMap { it.alerts }) runCatching {
            context.contentResolver.update(
                android.content.ContentUris.withAppendedId(CalendarContract.CalendarAlerts.CONTENT_URI, id), values, null, null,
            )
        }
    }
}
