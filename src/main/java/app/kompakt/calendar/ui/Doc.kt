package app.kompakt.calendar.ui

import android.accounts.Account
import app.kompakt.calendar.R
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.of
import app.kompakt.calendar.store.Cal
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

    /** A reminder in words; an all-day event's says which day before it comes and at what time. */
    fun reminderWords(minutes: Int, allDay: Boolean): String {
        if (!allDay || minutes <= 0) return Words.reminder(minutes)
        // 900 minutes before an all-day event is "1 day before, 09:00".
        val days = (minutes + 1439) / 1440
        return of(R.string.reminder_when, Words.reminder(days * 1440), Words.time(LocalTime.MIN.plusMinutes(days * 1440L - minutes)))
    }
}
