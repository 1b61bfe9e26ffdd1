package app.kompakt.calendar.model

import java.util.Locale

/**
 * Builds a Component tree in two passes. First the text is split on CR, LF or CRLF and
 * continuation lines are joined, then each logical line is split into a name, ';' parameters and a
 * value. BEGIN pushes a component onto a stack and attaches it to the current top. END pops back
 * to the matching open name, and other properties go to the current top. It returns the root as
 * soon as the root closes, or else the unfinished root, or null.
 */
fun parse(text: String): Component? {
    val stack = ArrayList<Component>()
    val lines = ArrayList<String>()
    val builder = StringBuilder()
    val length = text.length
    // The start offset of the current physical line.
    var lineStart = 0
    // Split into lines and unfold continuation lines
    var i = 0
    while (i < length) {
        val c = text[i]
        if (c == '\n' || c == '\r') {
            unfoldLine(text, lineStart, builder, lines, i)
            // A CRLF pair is a single line break, so the LF is skipped rather than producing an
            // extra empty line.
            if (c == '\r' && i + 1 < length && text[i + 1] == '\n') {
                i++
            }
            lineStart = i + 1
        }
        i++
    }
    // Flushes a final line that has no trailing line break.
    if (lineStart < length) {
        unfoldLine(text, lineStart, builder, lines, length)
    }
    // unfoldLine keeps the latest logical line in builder until a non-continuation line arrives,
    // so the last one must be added here.
    if (builder.isNotEmpty()) {
        lines.add(builder.toString())
    }
    var root: Component? = null
    for (line in lines) {
        val lineLength = line.length
        var index = 0
        // The name ends at the first ';' or ':'. A line that starts with either (index 0) or
        // contains neither has no name and is dropped.
        while (index < lineLength && line[index] != ';' && line[index] != ':') index++
        var prop: Prop? = null
        if (index != 0 && index < lineLength) {
            val name = line.substring(0, index).trim().uppercase(Locale.ROOT)
            val params = ArrayList<Pair<String, String>>()
            // Each parameter is NAME or NAME=value. For example ;TZID="A:B";X=1 yields (TZID, A:B)
            // and (X, 1): the colon inside quotes is kept and the quote marks are dropped.
            while (index < lineLength && line[index] == ';') {
                index++
                var end = index
                while (end < lineLength && line[end] != '=' && line[end] != ';' && line[end] != ':') end++
                val paramName = line.substring(index, end).trim()
                val paramValue: String
                if (end < lineLength && line[end] == '=') {
                    end++
                    val value = StringBuilder()
                    var quoted = false
                    while (end < lineLength) {
                        val c = line[end]
                        if (c == '"') {
                            quoted = !quoted
                        } else {
                            if (!quoted && (c == ';' || c == ':')) break
                            value.append(c)
                        }
                        end++
                    }
                    paramValue = value.toString()
                } else {
                    // A parameter without '=' gets an empty value. A parameter whose name is empty
                    // is discarded below.
                    paramValue = ""
                }
                index = end
                if (paramName.isNotEmpty()) {
                    params.add(Pair(paramName.uppercase(Locale.ROOT), paramValue))
                }
            }
            // Only a line whose parameters end at a ':' becomes a property. Everything after that
            // colon, including further colons, is kept as the raw value with no unescaping.
            if (index < lineLength && line[index] == ':') {
                prop = Prop(name, line.substring(index + 1), params)
            }
        }
        if (prop == null) continue

        if (prop.name.equals("BEGIN", ignoreCase = true)) {
            val component = Component(prop.value.trim().uppercase(Locale.ROOT))
            if (stack.isEmpty()) {
                if (root != null) continue
                root = component
            } else {
                stack.last().children.add(component)
            }
            stack.add(component)
            continue
        }
        if (prop.name.equals("END", ignoreCase = true)) {
            val name = prop.value.trim()
            // END closes the innermost open component with that name and every component opened
            // inside it. For example, stack [VCALENDAR, VEVENT, VALARM] with END:VEVENT leaves
            // [VCALENDAR]. An END that matches nothing open leaves the stack alone.
            val open = stack.indexOfLast { it.name.equals(name, ignoreCase = true) }
            if (open >= 0) {
                while (stack.size > open) stack.removeAt(stack.lastIndex)
            }
            // Parsing stops at the end of the root, so any text after it is never read.
            if (stack.isEmpty() && root != null) return root
            continue
        }
        // Properties outside any open component are dropped.
        if (stack.isNotEmpty()) {
            stack.last().props.add(prop)
        }
    }
    return root
}

/**
 * Takes the physical line text[lineStart, end). If it is a continuation, it is appended without
 * its leading space or tab to the logical line in builder. Otherwise builder is flushed to lines
 * and a new logical line starts. A continuation with nothing before it keeps its whitespace and
 * starts its own line.
 */
fun unfoldLine(text: String, lineStart: Int, builder: StringBuilder, lines: ArrayList<String>, end: Int) {
    val line = text.substring(lineStart, end)
    // A line starting with a space or tab continues the previous one
    if (line.isNotEmpty() && (line[0] == ' ' || line[0] == '\t') && builder.isNotEmpty()) {
        builder.append(line, 1, line.length)
    } else {
        if (builder.isNotEmpty()) lines.add(builder.toString())
        builder.setLength(0)
        builder.append(line)
    }
}

/**
 * Every line-break form becomes backslash-n, and comma, semicolon and backslash each get a leading
 * backslash. For example a,b then CRLF then c becomes a\,b\nc. The initial capacity leaves a small
 * allowance for added backslashes.
 */
fun escape(s: String): String {
    val builder = StringBuilder(s.length + 8)
    // CRLF is normalised first so that it yields one escaped newline, not two.
    for (c in s.replace("\r\n", "\n").replace('\r', '\n')) {
        when (c) {
            '\n' -> builder.append("\\n")
            ',' -> builder.append("\\,")
            ';' -> builder.append("\\;")
            '\\' -> builder.append("\\\\")
            else -> builder.append(c)
        }
    }
    return builder.toString()
}

// Writes a content line, folding it so no line exceeds 75 octets of UTF-8
fun fold(s: String, builder: StringBuilder) {
    var lineOctets = 0
    var i = 0
    while (i < s.length) {
        val codePoint = s.codePointAt(i)
        val charCount = Character.charCount(codePoint)
        // This is the code point's UTF-8 length. For example é (U+00E9) counts 2, and a surrogate
        // pair counts 4 while i advances by 2 chars.
        val octets = when {
            codePoint < 128 -> 1
            codePoint < 2048 -> 2
            codePoint < 65536 -> 3
            else -> 4
        }
        // The line breaks before a code point that would pass 75 octets, so multibyte characters
        // are never split. The continuation starts with a space, which counts as its first octet.
        if (lineOctets + octets > 75) {
            builder.append("\r\n ")
            lineOctets = 1
        }
        builder.appendCodePoint(codePoint)
        lineOctets += octets
        i += charCount
    }
    // Every content line ends with CRLF, whether folded or not.
    builder.append("\r\n")
}

/**
 * Writes depth first: the BEGIN line, the properties, each child recursively, then END, with every
 * line passed through fold. No escaping is applied, so property values and unquoted parameter
 * values are written raw.
 */
fun write(component: Component, builder: StringBuilder) {
    fold("BEGIN:" + component.name, builder)
    for (prop in component.props) {
        val line = StringBuilder()
        line.append(prop.name)
        for ((key, value) in prop.params) {
            line.append(';')
            line.append(key)
            line.append('=')
            // Quote values containing separators unless already quoted
            val needsQuotes = value.any { it == ':' || it == ';' || it == ',' }
            // A value containing ':', ';' or ',' has its quote characters removed and is wrapped
            // in quotes. A value that already starts with a quote is written as is. For example
            // A:B becomes "A:B", which parse reads back as A:B.
            if (needsQuotes && !value.startsWith('"')) {
                line.append('"')
                line.append(value.replace("\"", ""))
                line.append('"')
            } else {
                line.append(value)
            }
        }
        fold(line.append(':').append(prop.value).toString(), builder)
    }
    for (child in component.children) write(child, builder)
    fold("END:" + component.name, builder)
}
