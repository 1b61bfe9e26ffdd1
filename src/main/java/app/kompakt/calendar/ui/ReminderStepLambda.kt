package app.kompakt.calendar.ui

import androidx.compose.runtime.ParcelableSnapshotMutableIntState

// Mode 0 steps the value up by one, capped at `more`; any other mode sets it to `more`.
internal class ReminderStepLambda(
    private val more : Int,
    private val open : ParcelableSnapshotMutableIntState,
    private val rest : Int,
) : () -> Unit {

    override fun invoke() {
        // From 0 with more = 3, repeated steps give 1, 2, 3 and then stay at 3.
        if (rest == 0) { if (open.intValue < more) open.intValue += 1 }
        else open.intValue = more
    }
}
