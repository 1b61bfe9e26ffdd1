package app.kompakt.calendar.ui

import android.util.Log

import app.kompakt.calendar.store.Draft

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import app.kompakt.calendar.CalendarApp

/** Writes the draft to the phone's calendar; null when that failed. */
internal suspend fun saveEditingId(
    e: Editing,
    d: Draft,
): Long? = withContext(Dispatchers.IO) {
    // Any exception is logged and becomes null, so callers only check for null.
    runCatching {
        val eventId = e.eventId
        // No event id means a new event; otherwise an existing one is updated.
        if (eventId == null) {
            CalendarApp.phone.insert(d)
        } else {
            val instanceBegin = e.instanceBegin
            // A known instance begin means only that occurrence is changed
            if (instanceBegin != null) CalendarApp.phone.updateOne(eventId, instanceBegin, d)
            else CalendarApp.phone.update(eventId, d)
        }
    }.onFailure { Log.w("CompactCalendar", "save failed", it) }.getOrNull()
}
