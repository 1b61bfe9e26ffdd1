package app.kompakt.calendar.store

/** A place candidate. [lat], [lon], [kind] and [metres] may be unknown. */
data class Place(
    val name: String,
    val address: String,
    val source: Source,
    val lat: Double? = null,
    val lon: Double? = null,
    val kind: String? = null,
    val metres: Double? = null,
    val region: String = "",
) {
    /** The name and address joined, without repeating a name the address already starts with. */
    val label: String
        get() = when {
            // With a blank address the label is just the name, even if the name is blank too.
            address.isBlank() -> name
            // For example, name "Café" and address "Café, Main St" give "Café, Main St" rather
            // than the name twice.
            name.isBlank() || address.startsWith(name) -> address
            else -> "$name, $address"
        }
}
