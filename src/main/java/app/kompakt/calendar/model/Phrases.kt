package app.kompakt.calendar.model

import java.time.DayOfWeek
import java.time.LocalDate

object Phrases {

    /** A pattern and the reader that turns its match into a value. */
    internal class Rx(val regex: Regex, val read: Match.() -> Any)

    // ── hits ──

    /** A matched span of the text and the value read from it. */
    private class Hit(val start: Int, val end: Int, val kind: Kind, val pri: Int, val what: Any)

    // ── structures ──

    internal data class Numeric(val a: Int, val b: Int, val year: Int?, val to: Numeric?)

    /**
     * last is nullable; a null value leaves only the single date.
     */
    private data class OnDate(val date: LocalDate, val last: LocalDate?, val yearGiven: Boolean)

    private data class OnWeekday(val day: DayOfWeek, val which: String?)

    private data class WeekRef(val which: String, val unit: String)

    private data class OnOrdinal(val day: Int)

    private data class RelDay(val days: Int, val tonight: Boolean)

    /**
     * n is a Double, so a fractional amount such as 1.5 keeps its half.
     */
    private data class FromDay(val n: Double, val unit: String, val base: String)

    internal data class Times(val count: Int)

    internal data class InTime(val n: Double, val unit: String)

    /**
     * Both minutes and days are nullable; unitWord and n hold the word and number beside them.
     */
    internal data class Lasting(val minutes: Int?, val days: Int?, val unitWord: String, val n: Double)

    /** A single matched word. */
    private data class Part(val word: String)

    /** A [Repeat] read from the text. */
    private data class Repeats(val repeat: Repeat)

    /** A reminder offset in minutes. */
    private data class Remind(val minutes: Int)
}
