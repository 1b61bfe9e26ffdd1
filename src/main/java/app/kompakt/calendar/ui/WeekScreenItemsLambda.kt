package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Occurrence

private class WeekScreenItemsLambda(
    private val occ: List<Occurrence>,
) : (Int) -> Any? {
    /**
     * An index outside occ throws IndexOutOfBoundsException instead of returning null.
     */
    override fun invoke(index: Int): Any? {
        // Every row has no content type; the lookup still checks the index.
        occ[index]
        return null
    }
}
