/*
 * Imports every event row of a parsed file into the chosen calendar, then updates screen state and
 * navigates home. The inserts run on the IO dispatcher. Each row's master event is inserted first.
 * For a repeating master, its EXDATE instances and its exception instances are then deleted or
 * rewritten against the new event id. The number of successful master inserts decides between an
 * error status and a success notice followed by a jump to an import date.
 */
package app.kompakt.calendar.ui

import android.provider.CalendarContract
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.R
import app.kompakt.calendar.model.EventMap
import app.kompakt.calendar.model.FileEvents
import app.kompakt.calendar.many
import app.kompakt.calendar.of
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Settings

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ImportScreenAddAll(private val nav: Nav, private val target: Cal, private val file: FileEvents, private val settings: State<Settings>, private val adding: MutableState<Boolean>, private val status: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // The count is the number of master events inserted, not including exception edits.
        val count = withContext(Dispatchers.IO) {
            val reminderSettings = settings.value
            val phone = CalendarApp.phone
            var imported = 0
            file.events.forEach { row ->
                val id = runCatching {
                    phone.insert(FileImport.draft(row.master, target.id, FileImport.reminders(row.master, reminderSettings)))
                }.getOrNull()
                // A failed insert, whether it threw or returned null, skips the row entirely, so
                // its exceptions are never applied.
                if (id == null) return@forEach
                imported++
                if (row.master.repeats) runCatching {
                    row.master.exdate?.let { exdate -> EventMap.parseAndroidDates(exdate, row.master.allDay).forEach { phone.deleteOne(id, it) } }
                    row.exceptions.forEach { exception ->
                        val instance = exception.originalInstanceTime ?: return@forEach
                        // A cancelled exception removes its instance. Any other exception replaces
                        // the instance with its own draft and reminders, with originalInstanceTime
                        // cleared.
                        if (exception.status == CalendarContract.Events.STATUS_CANCELED) phone.deleteOne(id, instance)
                        else phone.updateOne(id, instance, FileImport.draft(exception.copy(originalInstanceTime = null), target.id, FileImport.reminders(exception, reminderSettings)))
                    }
                }
            }
            imported
        }
        // This is reset on every outcome, which re-enables the add button.
        adding.value = false
        // Zero also covers an empty file.
        if (count == 0) { status.value = of(R.string.import_failed); return }
        CalendarApp.bump()
        nav.told = Told(many(R.plurals.import_added, count, count, target.name))
        val today = LocalDate.now()
        // All-day starts are read in UTC and timed starts in the system zone. The earliest date on
        // or after today wins, then the earliest date overall, then today. For example, starts
        // yesterday and next Tuesday give next Tuesday.
        nav.day = file.events.map { LocalDateTime.ofInstant(Instant.ofEpochMilli(it.master.start), if (it.master.allDay) ZoneOffset.UTC else ZoneId.systemDefault()).toLocalDate() }.filter { it >= today }.minOrNull() ?: file.events.map { LocalDateTime.ofInstant(Instant.ofEpochMilli(it.master.start), if (it.master.allDay) ZoneOffset.UTC else ZoneId.systemDefault()).toLocalDate() }.minOrNull() ?: today
        nav.fileEvents = null; nav.editing = null; nav.home()
    }
}
