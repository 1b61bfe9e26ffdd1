package app.kompakt.calendar.store

/**
 * Constructor order is status first, unlike the hash and print order.
 */
data class Attendee(val status: Int, val name: String, val email: String) {
    // Hashed and printed in name, email, status order.
    override fun hashCode(): Int = (name.hashCode() * 31 + email.hashCode()) * 31 + status.hashCode()

    override fun toString(): String = "Attendee(name=$name, email=$email, status=$status)"
}
