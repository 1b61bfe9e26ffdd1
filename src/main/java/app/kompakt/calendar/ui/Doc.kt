package app.kompakt.calendar.ui

import android.Manifest
import android.accounts.Account
import android.content.Context
import android.location.LocationManager
import android.net.Uri
import android.provider.CalendarContract.Events
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.R
import app.kompakt.calendar.many
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.of
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Near
import app.kompakt.calendar.store.Place
import app.kompakt.calendar.store.Places
import app.kompakt.calendar.store.Settings
import app.kompakt.calendar.store.Source
import com.calralin.mmd.components.text.TextMMD
import java.io.IOException
import java.time.LocalDate
import java.time.LocalTime

/** A text guide made of structured blocks: headings, paragraphs, bullets and notes. */
internal object Doc {
    /**
     * Sealed, so a when over the four block kinds needs no else branch.
     */
    sealed class Block {
        abstract val text: String
        data class Heading(override val text: String) : Block()
        data class Para(override val text: String) : Block()
        data class Bullet(override val text: String) : Block()
        data class Note(override val text: String) : Block()
    }

    /** The accounts of the calendars other apps keep, each once (for syncAll and the accounts count). */
    fun others(calendars: List<Cal>): List<Account> =
        calendars.filterNot { it.ours }.map { Account(it.account, it.type) }.distinct()

    /**
     * A reminder in words. An all-day event starts at midnight, so one that is not whole days
     * before it fires on an earlier day at a time: 900 minutes is the day before at 9:00.
     */
    fun reminderWords(minutes: Int, allDay: Boolean): String {
        if (!allDay || minutes <= 0 || minutes % 1440 == 0) return Words.reminder(minutes)
        val days = minutes / 1440 + 1
        val at = LocalTime.MIDNIGHT.minusMinutes(minutes % 1440L)
        return of(R.string.reminder_when, many(R.plurals.reminder_days_before, days, days), Words.time(at, DateFormat.is24HourFormat(CalendarApp.instance)))
    }

    /** The Upcoming and Week tabs; a tab takes the place of the screen on top. */
    @Composable
    fun UpcomingTabs(nav: Nav, week: Boolean) =
        Tabs(listOf(stringResource(R.string.upcoming), stringResource(R.string.week)), if (week) 1 else 0) {
            val today = LocalDate.now()
            val first = CalendarApp.prefs.now.firstDay()
            // The week tab opens the current week, back to its first day.
            nav.stack[nav.stack.lastIndex] = if (it == 0) Screen.Upcoming else Screen.Week(today.minusDays(((today.dayOfWeek.value - first.value + 7) % 7).toLong()))
        }

    /** The permission that lets places be looked up near the phone. */
    val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)

    /** A row with a check box; a tap anywhere on it toggles. */
    @Composable
    fun CheckRow(label: String, checked: Boolean, onClick: () -> Unit) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = Space.Row).toggleable(checked, role = Role.Checkbox) { onClick() }
                .padding(end = Space.Margin),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.width(CHOICE_COLUMN).padding(start = Space.Margin)) { Checkbox(checked) }
            TextMMD(label, Modifier.weight(1f), fontSize = Type.Label, fontWeight = if (checked) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.titleMedium)
        }
        RowDivider()
    }

    /** Places found for some words, and whether the place search could not be reached. */
    data class Found(val places: List<Place>, val offline: Boolean)

    /**
     * Places for [words]: the addresses of matching contacts and the places of earlier events,
     * then, while looking up is on, the place search near the home area or the phone ([nation]
     * widens it).
     */
    fun find(context: Context, words: String, s: Settings, nation: Boolean): Found {
        val like = arrayOf("%${words.trim()}%")
        val contacts = rows(context, StructuredPostal.CONTENT_URI, arrayOf(StructuredPostal.DISPLAY_NAME, StructuredPostal.FORMATTED_ADDRESS), like)
            .map { Place(it[0], it[1], Source.Contact) }
        // An earlier location "Café Rosa, 12 Main St" gives the name "Café Rosa" and the rest as its address.
        val before = rows(context, Events.CONTENT_URI, arrayOf(Events.EVENT_LOCATION), like).map { it[0] }.distinct()
            .map { Place(it.substringBefore(", "), it.substringAfter(", ", ""), Source.Before) }
        if (!s.lookUp) return Found(contacts + before, false)
        val near = if (!s.homeLat.isNaN()) Near(s.homeLat, s.homeLon) else runCatching {
            context.getSystemService(LocationManager::class.java).getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                ?.let { Near(it.latitude, it.longitude) }
        }.getOrNull()
        return try {
            Found(contacts + before + Places.search(words, near, nation = nation), false)
        } catch (e: IOException) {
            Found(contacts + before, true)
        }
    }

    /** The rows whose first column is like [like], as text; none when they cannot be read. */
    private fun rows(context: Context, uri: Uri, columns: Array<String>, like: Array<String>): List<List<String>> = runCatching {
        context.contentResolver.query(uri, columns, "${columns[0]} LIKE ?", like, null)?.use { c ->
            buildList { while (c.moveToNext()) add(columns.indices.map { c.getString(it) ?: "" }) }
        }
    }.getOrNull().orEmpty()
}
