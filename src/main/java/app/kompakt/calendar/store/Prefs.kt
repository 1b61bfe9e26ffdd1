/*
 * Stores the calendar's user settings in a private SharedPreferences file and mirrors them in a
 * StateFlow that observers can collect. The flow is seeded by one full read at construction.
 * update transforms the current value, writes every field back with apply, then publishes the new
 * value. A change to alerts or hidden calendars also restarts reminder planning through Planner.
 */
package app.kompakt.calendar.store

import android.content.Context

import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.Planner

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

import kotlin.concurrent.thread

class Prefs(context: CalendarApp) {
    val p = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    /**
     * This is declared after p because read() uses it, and property initializers run top to
     * bottom.
     */
    private val flow = MutableStateFlow(read())
    val settings = flow.asStateFlow()

    val now get() = flow.value

    /**
     * Missing keys get defaults, such as NaN coordinates when no home is saved. Hidden ids are
     * stored as strings, and any that fail toLongOrNull are dropped.
     */
    private fun read() = Settings(
        p.getInt("weekStart", 0), // 0 == system default
        p.getInt("reminder", 15),
        p.getInt("allDayReminder", -1),
        p.getLong("defaultCalendar", -1),
        p.getStringSet("hidden", emptySet())!!.mapNotNull(String::toLongOrNull).toSet(),
        p.getBoolean("lookUp", true),
        p.getString("homeName", "") ?: "",
        p.getFloat("homeLat", Float.NaN).toDouble(),
        p.getFloat("homeLon", Float.NaN).toDouble(),
        p.getBoolean("alerts", true),
        p.getBoolean("sound", false),
        p.getBoolean("vibrate", true),
        p.getBoolean("weekNumbers", false),
        p.getBoolean("birthdays", false),
        p.getInt("birthdayReminder", -1)
    )

    /**
     * Every field is written each time, not just the changed ones. Coordinates are stored as
     * Float, so a later read returns the rounded value rather than the Double that was passed in.
     */
    fun update(block: (Settings) -> Settings) {
        val now = block(flow.value)
        p.edit()
            .putInt("weekStart", now.weekStart)
            .putInt("reminder", now.reminder)
            .putInt("allDayReminder", now.allDayReminder)
            .putLong("defaultCalendar", now.defaultCalendar)
            .putStringSet("hidden", now.hidden.map { it.toString() }.toSet())
            .putBoolean("lookUp", now.lookUp)
            .putString("homeName", now.homeName)
            .putFloat("homeLat", now.homeLat.toFloat())
            .putFloat("homeLon", now.homeLon.toFloat())
            .putBoolean("alerts", now.alerts)
            .putBoolean("sound", now.sound)
            .putBoolean("vibrate", now.vibrate)
            .putBoolean("weekNumbers", now.weekNumbers)
            .putBoolean("birthdays", now.birthdays)
            .putInt("birthdayReminder", now.birthdayReminder)
            .apply()
        val old = flow.value
        flow.value = now
        // The reminders are planned again on a new thread, and only when alerts or hidden
        // calendars change.
        if (old.alerts != now.alerts || old.hidden != now.hidden) {
            val context = CalendarApp.instance.applicationContext
            thread { Planner.run(context, keepWatching = true) }
        }
    }

    companion object {
        private const val NAME = "settings"
    }
}
