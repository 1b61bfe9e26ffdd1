package app.kompakt.calendar

import android.content.res.Resources
import app.kompakt.calendar.sync.SyncFactory
import java.util.Locale

abstract class Strings {

    /** The English resource tables. */
    object English {
        /**
         * Stays empty until names is first read, since only its lazy block fills this map and the
         * two below.
         */
        val strings = HashMap<String, String>()
        /** plural name -> quantity -> text. */
        val plurals = HashMap<String, Map<String, String>>()
        /** array name -> the items, in document order. */
        val arrays = HashMap<String, List<String>>()

        /** Resource id -> its name; reading the resource files (SyncFactory 4) also fills the tables above. */
        @Suppress("UNCHECKED_CAST")
        val names: HashMap<Int, String> by lazy { SyncFactory(4)() as HashMap<Int, String> }

        /** Formats with US conventions; without arguments the text is returned as is. */
        fun format(s: String, vararg args: Any?): String =
            if (args.isEmpty()) s else String.format(Locale.US, s, *args)

        /** Strips surrounding quotes and resolves the \n, \t and \x escapes of a resource value. */
        fun plain(s: String): String {
            var t = s.trim()
            if (t.length >= 2 && t.startsWith('"') && t.endsWith('"')) t = t.substring(1, t.length - 1)
            val out = StringBuilder(t.length)
            var i = 0
            while (i < t.length) {
                val c = t[i]
                if (c == '\\' && i + 1 < t.length) {
                    // Any other escaped character stands for itself, so \' gives ' and \\ gives
                    // one backslash. A lone trailing backslash is kept.
                    out.append(when (t[i + 1]) { 'n' -> '\n'; 't' -> '\t'; else -> t[i + 1] })
                    i += 2
                } else { out.append(c); i++ }
            }
            return out.toString()
        }
    }
}

/** The app's resources, set by CalendarApp; null until then, when the English tables stand in. */
var resources: Resources? = null

/** The string [id], formatted with [args]. */
fun of(id: Int, vararg args: Any?): String = resources?.let { if (args.isEmpty()) it.getString(id) else it.getString(id, *args) }
    ?: Strings.English.format(Strings.English.strings[Strings.English.names[id]] ?: "", *args)

/** The plural [id] for [count], formatted with [args]. */
fun many(id: Int, count: Int, vararg args: Any?): String = resources?.getQuantityString(id, count, *args)
    ?: Strings.English.format(Strings.English.plurals[Strings.English.names[id]]?.let { it[if (count == 1) "one" else "other"] } ?: "", *args)
