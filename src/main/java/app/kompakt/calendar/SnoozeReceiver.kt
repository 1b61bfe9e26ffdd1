/*
 * Clears and refires the saved snoozed reminders; a missing or unreadable list fires an empty one.
 */
package app.kompakt.calendar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.json.JSONArray

/** Brings back the reminders that were snoozed. */
class SnoozeReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val prefs = context.getSharedPreferences("snoozed", Context.MODE_PRIVATE)
    val saved = prefs.getString("list", null)
    val snoozed: List<Alerts.Due> = if (saved == null) emptyList() else {
      // Removed before parsing, so an unparsable list is dropped, not retried on the next
      // broadcast.
      prefs.edit().remove("list").apply()
      runCatching {
        val array = JSONArray(saved)
        (0 until array.length()).map { i ->
          val entry = array.getJSONObject(i)
          // Snoozed entries carry no calendar alert rows, so the last field stays empty.
          Alerts.Due(
            entry.getLong("e"), entry.getLong("b"), entry.getLong("n"), entry.optString("t"),
            entry.optString("l").takeUnless { it.isBlank() }, entry.optBoolean("a"), emptyList(),
          )
        }
      }.getOrDefault(emptyList())
    }
    Alerts.fire(context, snoozed)
  }
}
