package app.kompakt.calendar.ui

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
}
