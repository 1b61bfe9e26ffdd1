package app.kompakt.calendar.model

/**
 * One iCalendar component (VCALENDAR, VEVENT, VALARM, ...) with its
 * properties and nested components, as written.
 */
class Component(val name: String) {
    val props = mutableListOf<Prop>()
    val children = mutableListOf<Component>()

    /**
     * Names match ignoring case; with duplicates the first one wins.
     */
    fun prop(name: String): Prop? = props.firstOrNull { it.name.equals(name, true) }
    fun all(name: String): List<Prop> = props.filter { it.name.equals(name, true) }
    fun children(name: String): List<Component> = children.filter { it.name.equals(name, true) }
    fun remove(name: String) { props.removeAll { it.name.equals(name, true) } }

    /** Replaces a property at the position of its first occurrence, or appends it. */
    fun set(name: String, value: String, params: List<Pair<String, String>> = emptyList()) {
        val index = props.indexOfFirst { it.name.equals(name, true) }
        remove(name)
        val p = Prop(name.uppercase(), value, params)
        // index was found before the removal, and every removed entry sits at or after it, so it
        // still fits; -1 means absent and appends. Setting A on [A, B, A] gives [A', B].
        if (index in 0..props.size) props.add(index, p) else props += p
    }
    fun setText(name: String, value: String?) {
        // Null or blank removes the property rather than storing an empty value.
        if (value.isNullOrBlank()) remove(name) else set(name, escape(value), emptyList())
    }
    fun text(name: String): String? = prop(name)?.value?.let { v ->
        // Unescape TEXT: \N or \n become a newline, any other escaped character stands for itself.
        if ('\\' !in v) v else buildString {
            var i = 0
            while (i < v.length) {
                val c = v[i]
                if (c == '\\' && i + 1 < v.length) {
                    append(when (val n = v[i + 1]) { 'N', 'n' -> '\n'; else -> n })
                    i += 2
                } else { append(c); i++ }
            }
        }
    }

    override fun toString(): String = buildString { write(this@Component, this) }
}
