package app.kompakt.calendar.ui

import java.time.LocalTime

// Moves the time one minute back (classId 0) or forward, wrapping within the hour.
class MinuteNudgeLambda(
    val onChange: (LocalTime) -> Unit,
    val time: LocalTime,
    val classId: Int,
) : Function0<Unit> {
    override operator fun invoke() {
        when (classId) {
            // Adding 59 rather than subtracting 1 keeps the result non-negative, so 0 becomes 59
            // and the hour never changes.
            0 -> onChange(time.withMinute((time.minute + 59) % 60))
            else -> onChange(time.withMinute((time.minute + 1) % 60))
        }
    }
}
