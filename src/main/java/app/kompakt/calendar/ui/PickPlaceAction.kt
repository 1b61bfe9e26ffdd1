/*
 * Kind 0 picks no place; every other kind clears the repeat instead.
 */
package app.kompakt.calendar.ui

internal class PickPlaceAction(private val editing: Editing, private val nav: Nav, private val kind: Int) :
	() -> Unit {
	override fun invoke() {
		when (kind) {
			0 ->
				pick(editing, nav, null)

			else -> {
				// Both repeat values are cleared and that field locked before leaving.
				editing.repeat = null
				editing.keptRule = null
				editing.lock(Field.Repeat)
				nav.back()
			}
		}
	}
}
