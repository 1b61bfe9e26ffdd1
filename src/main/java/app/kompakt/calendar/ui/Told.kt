package app.kompakt.calendar.ui

/** A message to show the user. */
class Told(val message: String) {
    val undo: (() -> Unit)? = null
    /**
     * This tells apart two messages with the same text.
     */
    val id = System.nanoTime()
}
