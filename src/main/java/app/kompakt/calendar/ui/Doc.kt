package app.kompakt.calendar.ui

import android.accounts.Account
import app.kompakt.calendar.store.Cal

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
}
