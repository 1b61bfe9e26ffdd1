package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Draft

import java.time.LocalTime

/** Sets the hour (kind 0) or the minute of the picked time. */
internal class PickTimeHourMinute(
	private val time: LocalTime,
	private val value: Int,
	private val draft: Draft,
	private val editing: Editing,
	private val millis: Long,
	private val kind: Int,
) : () -> Unit {
	/**
	 * value must fit the field: withHour throws outside 0..23, withMinute outside 0..59; the other
	 * field is kept.
	 */
	override fun invoke() {
		when (kind) {
			0 -> {
				at(draft, editing, millis, time.withHour(value))
			}

			else -> {
				at(draft, editing, millis, time.withMinute(value))
			}
		}
	}
}
