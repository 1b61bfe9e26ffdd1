package app.kompakt.calendar

import android.Manifest
import android.accounts.Account
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.Data
import app.kompakt.calendar.store.Birthdays
import app.kompakt.calendar.sync.Accounts
import java.time.LocalDate
import java.time.ZoneOffset

/** The local account that keeps the birthdays calendar (Planner alerts its events itself). */
private const val ACCOUNT = "CompactCalendar birthdays"

/** [uri] as the birthdays account's own writer asks it. */
private fun birthdays(uri: Uri): Uri = Accounts.asAdapter(uri, Account(ACCOUNT, CalendarContract.ACCOUNT_TYPE_LOCAL))

/** The birthdays calendar's id, or null when there is none. */
fun birthdaysCalendar(context: Context): Long? = runCatching {
    context.contentResolver.query(
        birthdays(Calendars.CONTENT_URI), arrayOf(Calendars._ID),
        "${Calendars.ACCOUNT_NAME}=? AND ${Calendars.ACCOUNT_TYPE}=?", arrayOf(ACCOUNT, CalendarContract.ACCOUNT_TYPE_LOCAL), null,
    )?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }
}.getOrNull()

/** The contacts' birthdays; a date given without a year is put in 2000, a leap year, so 29 February stays. */
private fun entries(context: Context): List<Birthdays.Entry> = context.contentResolver.query(
    Data.CONTENT_URI, arrayOf(Data.LOOKUP_KEY, Data.DISPLAY_NAME, Event.START_DATE),
    "${Data.MIMETYPE}=? AND ${Event.TYPE}=?", arrayOf(Event.CONTENT_ITEM_TYPE, Event.TYPE_BIRTHDAY.toString()), null,
)?.use { c ->
    buildList {
        while (c.moveToNext()) {
            // Dates in other forms than 1990-05-16 or --05-16 are left out.
            val date = runCatching { LocalDate.parse(c.getString(2).replace(Regex("^--"), "2000-")) }.getOrNull() ?: continue
            add(Birthdays.Entry(c.getString(0), c.getString(1) ?: "", date))
        }
    }
}.orEmpty()

/**
 * Rebuilds the birthdays calendar from the contacts: a yearly all-day event for each birthday, with
 * a reminder [reminderMinutes] before it (none when negative). Not [enabled], the calendar goes
 * with its events; without contacts access it is left as it is.
 */
fun refreshBirthdays(context: Context, enabled: Boolean, reminderMinutes: Int) {
    val resolver = context.contentResolver
    val id = birthdaysCalendar(context)
    if (!enabled) {
        if (id != null) resolver.delete(birthdays(ContentUris.withAppendedId(Calendars.CONTENT_URI, id)), null, null)
        return
    }
    if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return
    val cal = id ?: ContentUris.parseId(resolver.insert(birthdays(Calendars.CONTENT_URI), ContentValues().apply {
        put(Calendars.ACCOUNT_NAME, ACCOUNT)
        put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
        put(Calendars.NAME, ACCOUNT)
        put(Calendars.CALENDAR_DISPLAY_NAME, of(R.string.birthdays_title))
        put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ)
        put(Calendars.OWNER_ACCOUNT, ACCOUNT)
        put(Calendars.CALENDAR_TIME_ZONE, "UTC")
        put(Calendars.SYNC_EVENTS, 1)
        put(Calendars.VISIBLE, 1)
    })!!)
    // Every event is made anew, so changed and removed contacts show at once.
    resolver.delete(birthdays(Events.CONTENT_URI), "${Events.CALENDAR_ID}=?", arrayOf("$cal"))
    for (entry in entries(context)) {
        val event = resolver.insert(birthdays(Events.CONTENT_URI), ContentValues().apply {
            put(Events.CALENDAR_ID, cal)
            put(Events.TITLE, entry.title)
            put(Events.DTSTART, entry.date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
            put(Events.DURATION, "P1D")
            put(Events.ALL_DAY, 1)
            put(Events.EVENT_TIMEZONE, "UTC")
            put(Events.RRULE, "FREQ=YEARLY")
            put(Events._SYNC_ID, entry.key)
            put(Events.HAS_ALARM, if (reminderMinutes >= 0) 1 else 0)
        }) ?: continue
        if (reminderMinutes >= 0) resolver.insert(birthdays(Reminders.CONTENT_URI), ContentValues().apply {
            put(Reminders.EVENT_ID, ContentUris.parseId(event))
            put(Reminders.MINUTES, reminderMinutes)
            put(Reminders.METHOD, Reminders.METHOD_ALERT)
        })
    }
}
