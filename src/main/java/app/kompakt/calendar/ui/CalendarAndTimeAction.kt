/*
 * Two small function objects: one fills a paged list with a default-calendar row for each
 * calendar, keyed by calendar id; the other passes a picked time, its draft and its editing state
 * to pickTimeScreenAt.
 */
package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Draft

import java.time.LocalTime

class CalendarAndTimeAction(private val cals: List<Cal>, private val id: Long, private val nav: Nav) : (PagedScope) -> Unit {
    override fun invoke(scope: PagedScope) {
        cals.forEach { cal -> scope.item(cal.id, false) { DefaultCalendarItem(cal, id, nav) } }
    }
}
class PickTimeAction(private val id: Long, private val draft: Draft, private val editing: Editing) : (LocalTime) -> Unit {
    override fun invoke(it: LocalTime) { pickTimeScreenAt(draft, editing, id, it) }
}
