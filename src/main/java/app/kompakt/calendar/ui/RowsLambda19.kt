/*
 * Calls onSelect with 1 for id 0 and with -1 for any other id, then returns true.
 */
package app.kompakt.calendar.ui

class RowsLambda19(val id: Int, val onSelect: (Int) -> Any?) : () -> Any {

    override fun invoke(): Any {
        when (id) {
            0 -> onSelect(1)
            else -> onSelect(-1)
        }
        return true
    }
}
