/*
 * Stores one named property value with its ordered parameter pairs.
 */
package app.kompakt.calendar.model

/** A property: name, parameters and value. */
data class Prop(val name: String, val value: String, val params: List<Pair<String, String>>) {
    /**
     * Key matching ignores case and the first match wins, so a later duplicate key is never
     * returned; null when none match.
     */
    fun param(key: String): String? = params.firstOrNull { it.first.equals(key, ignoreCase = true) }?.second

    /**
     * Combines the same three fields that the generated equals compares, so equal props get equal
     * hashes.
     */
    override fun hashCode(): Int = (name.hashCode() * 31 + params.hashCode()) * 31 + value.hashCode()

    override fun toString(): String = "Prop(name=$name, params=$params, value=$value)"
}
