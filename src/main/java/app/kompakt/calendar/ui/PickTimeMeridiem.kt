package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Draft

import java.time.LocalTime

/** Switches the picked time to AM (kind 0) or to PM. */
internal class PickTimeMeridiem(
	private val time: LocalTime,
	private val draft: Draft,
	private val editing: Editing,
	private val millis: Long,
	private val kind: Int,
) : () -> Unit {
	override fun invoke() {
		when (kind) {
			0 -> {
				// Only a PM time moves back, e.g. 14:30 becomes 02:30.
				if (time.hour >= 12) at(draft, editing, millis, time.minusHours(12))
			}

			// Only an AM time moves to PM.
			else -> {
				// E.g. 09:15 becomes 21:15; hours stay within 0..23, so nothing wraps.
				if (time.hour < 12) at(draft, editing, millis, time.plusHours(12))
			}
		}
	}
}
