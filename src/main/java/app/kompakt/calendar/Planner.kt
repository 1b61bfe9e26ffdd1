package app.kompakt.calendar

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.provider.CalendarContract.Instances
import android.provider.CalendarContract.Reminders
import android.util.Log

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Watches the calendar and keeps one alarm on the next reminder.
 */
object Planner {

  /** One due reminder. [alarm] is when it wants you. */
  data class Planned(
    val alarm: Long, val eventId: Long, val begin: Long, val end: Long,
    val title: String, val location: String?, val allDay: Boolean, val calendarId: Long,
  )

  /**
   * Every reminder of the calendars not in [hidden] that rings after [from], with
   * the time it wants you: the start of a timed event, the midnight in [zone] of
   * an all-day one. Sorted by that time.
   */
  fun plan(context: Context, from: Long, hidden: Set<Long>, zone: ZoneId = ZoneId.systemDefault()): List<Planned> {
    val resolver = context.contentResolver

    // events that care at all, and how long before they want you
    val advance = HashMap<Long, MutableList<Int>>()
    resolver.query(
      Reminders.CONTENT_URI, arrayOf(Reminders.EVENT_ID, Reminders.MINUTES),
      "${Reminders.METHOD} IN (${Reminders.METHOD_DEFAULT}, ${Reminders.METHOD_ALERT})", null, null,
    )?.use { while (it.moveToNext()) {
      val m = it.getInt(1)
      // -1 is the calendar's default; offsets reach at most 100 days before and 2 days after
      if (m != -1 && m <= 144_000 && m >= -2_880)
        advance.getOrPut(it.getLong(0)) { ArrayList(1) }.add(m)
    } }
    if (advance.isEmpty()) return emptyList()

    val maxAdvance = advance.values.maxOf { it.max() }.coerceAtLeast(0) // "on time" adds no minutes
    val minAdvance = advance.values.minOf { it.min() }
    // reminders after the start reach back that far too
    val reachBack = if (minAdvance > 0) 0 else minAdvance
    val builder = CalendarContract.Instances.CONTENT_URI.buildUpon()
    /**
     * The window runs a day before and two days past the needed span, so an all-day event, whose
     * stored begin is UTC midnight, is still found when the local midnight lands on another day.
     * With offsets 30 and -10 it spans from minus 10 min minus a day to from plus 30 min plus two
     * days.
     */
    ContentUris.appendId(builder, from + reachBack * 60_000L - DAY)
    ContentUris.appendId(builder, from + maxAdvance * 60_000L + 2 * DAY)
    val rows = builder.build()

    val due = mutableListOf<Planned>()
    resolver.query(
      rows,
      arrayOf(
        Instances.EVENT_ID, Instances.BEGIN, Instances.END, Instances.TITLE,
        Instances.EVENT_LOCATION, Instances.ALL_DAY, Instances.CALENDAR_ID, Instances.STATUS,
      ),
      null, null, null,
    )?.use { c ->
      while (c.moveToNext()) {
        // Instances without a default or alert reminder never ring.
        val leads = advance[c.getLong(0)] ?: continue
        if (c.getLong(6) in hidden) continue
        if (c.getInt(7) == Instances.STATUS_CANCELED) continue

        val allDay = c.getInt(5) != 0
        // distinct, because a duplicated reminder row must not double an alarm
        for (m in leads.distinct()) {
          // An all-day begin is UTC midnight of its date; the alarm counts from that date's
          // midnight in the zone. At UTC+2 that is 22:00 UTC the day before, so a 60-minute
          // reminder rings at 21:00 UTC.
          val begin = if (!allDay) c.getLong(1)
            else Instant.ofEpochMilli(c.getLong(1)).atZone(ZoneOffset.UTC).toLocalDate()
              .atStartOfDay(zone).toInstant().toEpochMilli()
          // Offset 15 on a 10:00 start gives 9:45; offset -10 gives 10:10.
          val alarm = begin - m * 60_000L
          if (alarm <= from) continue // the last look already saw it
          // The provider's begin is kept, not the local midnight, because alert rows and the
          // grouping in run match on it.
          due += Planned(
            alarm, c.getLong(0), c.getLong(1), c.getLong(2), c.getString(3) ?: "",
            c.getString(4)?.takeIf { it.isNotBlank() }, allDay, c.getLong(6),
          )
        }
      }
    }
    return due.sortedBy { it.alarm }
  }

  /** Everything that came due since the last look. */
  fun due(plan: List<Planned>, from: Long, until: Long): List<Planned> =
    plan.filter { it.alarm in from + 1..until &&
      // more than a quarter hour late only while the event still runs
      (until - it.alarm <= 15 * 60_000 || it.end > until) }

  /**
   * The reminders of one instance, with the calendar's alert rows still waiting
   * for them, or null when the calendar app already showed them for a calendar
   * that isn't ours.
   */
  fun asDue(context: Context, instances: List<Planned>): Alerts.Due? {
    // Callers pass one non-empty group sharing event and begin.
    val first = instances.first()
    val scheduled = ArrayList<Long>()
    var shown = false
    // If the alert query fails, nothing counts as shown and the reminder is ours to show.
    runCatching {
      context.contentResolver.query(
        CalendarContract.CalendarAlerts.CONTENT_URI,
        arrayOf(CalendarContract.CalendarAlerts._ID, CalendarContract.CalendarAlerts.STATE,
          CalendarContract.CalendarAlerts.ALARM_TIME),
        "${CalendarContract.CalendarAlerts.EVENT_ID}=? AND ${CalendarContract.CalendarAlerts.BEGIN}=?",
        arrayOf(first.eventId.toString(), first.begin.toString()), null,
      )?.use { c -> while (c.moveToNext()) {
        // Only alert rows for one of these alarm moments count.
        if (instances.none { it.alarm == c.getLong(2) }) continue
        if (c.getInt(1) == CalendarContract.CalendarAlerts.STATE_SCHEDULED) scheduled += c.getLong(0)
        else shown = true
      } }
    }
    // A calendar that is ours, or the birthdays account, is alerted here even after the calendar
    // app showed it.
    if (shown) {
      val calendar = CalendarApp.phone.calendar(first.calendarId)
      if (calendar != null && !calendar.ours && calendar.account != "CompactCalendar birthdays") {
        Log.i("CompactCalendarPlanner", "reminder left to the calendar app that already showed it")
        return null
      }
    }
    return Alerts.Due(first.eventId, first.begin, first.end, first.title, first.location, first.allDay, scheduled)
  }

  /** The broadcast that wakes the planner for its next look. */
  fun alarm(context: Context): PendingIntent = PendingIntent.getBroadcast(
    context, 3, Intent(context, PlanReceiver::class.java).setAction("app.kompakt.calendar.RING"),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
  )

  /** The next thing that wants looking at: the coming alarm moment, or the re-plan timer. */
  fun next(now: Long, plan: List<Planned>): Long =
    minOf(plan.filter { it.alarm > now }.minOfOrNull { it.alarm } ?: Long.MAX_VALUE, now + AT_LEAST)

  /**
   * Look once, and be called again whenever the calendar changes or time runs
   * out.
   */
  @Synchronized
  fun run(context: Context, keepWatching: Boolean) {
    val app = context.applicationContext
    // Without read access nothing is planned, armed or re-watched.
    if (app.checkSelfPermission(android.Manifest.permission.READ_CALENDAR)
      != android.content.pm.PackageManager.PERMISSION_GRANTED) return

    val prefs = app.getSharedPreferences("planner", Context.MODE_PRIVATE)
    // One now serves both the due window and the stored mark, so no moment between looks is seen
    // twice or skipped.
    val now = System.currentTimeMillis()
    val settings = CalendarApp.prefs.now
    val alarms = app.getSystemService(AlarmManager::class.java)
    try {
      if (!settings.alerts) {
        // switched off: nothing may ring, including what was already armed
        alarms.cancel(alarm(app))
        // Moving the mark keeps reminders from the switched-off time from ringing when alerts come
        // back.
        prefs.edit().putLong("until", now).apply()
        return
      }

      // The first run starts at now, so nothing past rings.
      val from = prefs.getLong("until", now)
        .coerceAtMost(now) // the clock may have been set back
      val plan = plan(app, from, settings.hidden)
      val alive = due(plan, from, now)
      // one alert per instance of an event
      val dues = alive.groupBy { it.eventId to it.begin }.values.mapNotNull { asDue(app, it) }
      // The mark moves before firing, so a failed fire is not repeated on the next look.
      prefs.edit().putLong("until", now).apply()
      if (dues.isNotEmpty()) Alerts.fire(app, dues)

      // next look: the next alarm moment, or the re-plan timer, whichever is first
      val wakeAt = next(now, plan)
      // Without exact-alarm access the wake may come late; due tolerates a quarter hour, or longer
      // while the event runs.
      if (alarms.canScheduleExactAlarms()) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeAt, alarm(app))
      else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeAt, alarm(app))
      Log.i("CompactCalendarPlanner", "${dues.size} shown, next look in ${(wakeAt - now) / 60_000} min")
    } catch (e: Exception) {
      // The mark stays put on a failure before it moves, so the next look covers the same span.
      Log.w("CompactCalendarPlanner", "couldn't plan the reminders", e)
    } finally {
      // keep watching even when planning failed
      if (keepWatching) watch(app)
    }
  }

  /**
   * Be called when the calendar changes, and keep being called.
   */
  fun watch(context: Context) {
    runCatching {
      // A fixed id replaces the previous job, so repeated calls keep a single watch; a content
      // trigger fires once, hence the re-scheduling after every run.
      val job = JobInfo.Builder(41, ComponentName(context, PlanJob::class.java))
        // any change to any calendar
        .addTriggerContentUri(JobInfo.TriggerContentUri(CalendarContract.CONTENT_URI,
          JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
        .setTriggerContentUpdateDelay(3000)
        .setTriggerContentMaxDelay(20000)
        .build()
      context.getSystemService(JobScheduler::class.java).schedule(job)
    }.onFailure { Log.i("CompactCalendarPlanner", "calendar changes aren't watched: $it") }
  }

  private const val DAY = 86_400_000L

  /** The longest the planner waits before looking again. */
  private const val AT_LEAST = 12 * 60 * 60_000L
}
