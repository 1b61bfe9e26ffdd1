/*
 * Orders pairs by their integer first element only, ignoring the second.
 */
package app.kompakt.calendar.ui

private class PageStartOrder<V> : Comparator<Pair<Int, V>> {
    override fun compare(a: Pair<Int, V>, b: Pair<Int, V>) =
        compareValues(a.first, b.first)
}
