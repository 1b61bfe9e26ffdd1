/*
 * Adds one reminder choice row for each entry in numbers, keyed by that number, in list order.
 */
package app.kompakt.calendar.ui

import kotlin.Unit

class ReminderChoiceItems(
    private val numbers: List<Int>, private val enabled: Boolean, private val selected: Int,
    private val nav: Nav
) : (PagedScope) -> Unit {
    override fun invoke(scope: PagedScope) {
        numbers.forEach { m ->
            scope.item(m, false) { ReminderChoiceRow(m, selected, nav, enabled)() }
        }
    }
}
