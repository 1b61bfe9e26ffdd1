package app.kompakt.calendar

import android.content.res.Resources
import java.io.File
import java.io.FileFilter
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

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

        /** Resource id -> its name; reading the XML files also fills the tables above. */
        val names: HashMap<Int, String> by lazy {
            fun children(element: Element): List<Element> =
                (0 until element.childNodes.length)
                    .mapNotNull { element.childNodes.item(it) as? Element }
                    .filter { it.tagName == "item" }

            val names = HashMap<Int, String>()
            val factory = DocumentBuilderFactory.newInstance().apply { isExpandEntityReferences = false }
            // The path is relative to the working directory. A missing folder gives null, which
            // ends up as no files and empty tables.
            val files = File("res/values").listFiles(FileFilter { it.name.endsWith(".xml") }).orEmpty()
            for (file in files) {
                val resources = factory.newDocumentBuilder().parse(file).documentElement
                val nodes = resources.childNodes
                for (index in 0 until nodes.length) {
                    val child = nodes.item(index) as? Element ?: continue
                    val name = child.getAttribute("name")
                    when (child.tagName) {
                        "string" -> strings[name] = plain(child.textContent ?: "")
                        "plurals" -> plurals[name] =
                            children(child).associate { it.getAttribute("quantity") to plain(it.textContent ?: "") }
                        "string-array" -> arrays[name] = children(child).map { plain(it.textContent ?: "") }
                    }
                    // Every element whose name R holds is recorded here under its id. A name
                    // repeated across files keeps whichever file is read last, and listFiles gives
                    // no fixed order.
                    runCatching { Class.forName("app.kompakt.calendar.R$" + child.tagName.removePrefix("string-")).getField(name).getInt(null) }
                        .onSuccess { names[it] = name }
                }
            }
            names
        }

        /** Formats with US conventions; without arguments the text is returned as is. */
        fun format(s: String, vararg os: Any?): String =
            if (os.isEmpty()) s else String.format(Locale.US, s, *os)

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
